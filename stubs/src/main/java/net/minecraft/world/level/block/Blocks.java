/* Stand-in for Minecraft's Blocks (host not available here): the two blocks of the plain world. */
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block AIR = new Block("minecraft:air", true);
    public static final Block STONE = new Block("minecraft:stone", false);

    private Blocks() {}
}
