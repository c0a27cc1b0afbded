/* Stand-in for Minecraft's GameRenderer (host not available here): holds the main camera and the hand renderer. */
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera;
    public final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();

    public GameRenderer(Camera mainCamera) {
        this.mainCamera = mainCamera;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }
}
