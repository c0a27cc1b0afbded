/* Stand-in for Minecraft's Block (host not available here): the plain world has only stone and air. */
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final String name;
    private final boolean air;
    private final BlockState defaultState;

    public Block(String name, boolean air) {
        this.name = name;
        this.air = air;
        this.defaultState = new BlockState(this);
    }

    public BlockState defaultBlockState() { return defaultState; }
    public boolean isAir() { return air; }

    // A face is drawn when the neighbour on that side is air.
    public static boolean shouldRenderFace(BlockState state, BlockGetter level, BlockPos pos, Direction face, BlockPos neighborPos) {
        return level.getBlockState(neighborPos).isAir();
    }

    @Override
    public String toString() {
        return "Block{" + name + "}";
    }
}
