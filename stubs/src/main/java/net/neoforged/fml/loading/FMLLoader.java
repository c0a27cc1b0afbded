/* Stand-in loader playing FML's part: the dist the game runs as. */
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLLoader {
    private static Dist dist = Dist.CLIENT;

    private FMLLoader() {
    }

    public static Dist getDist() {
        return dist;
    }

    static void setDist(Dist value) {
        dist = value;
    }
}
