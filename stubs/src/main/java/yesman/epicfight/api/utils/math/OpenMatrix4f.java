/* Stand-in for Epic Fight's OpenMatrix4f (Epic Fight not available here): a 4x4 matrix, here JOML's. */
package yesman.epicfight.api.utils.math;

import org.joml.Matrix4f;

public class OpenMatrix4f extends Matrix4f {
    public OpenMatrix4f() {
    }

    public OpenMatrix4f(Matrix4f source) {
        super(source);
    }
}
