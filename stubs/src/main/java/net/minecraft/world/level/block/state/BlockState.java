/* Stand-in for Minecraft's BlockState (host not available here): stone is a full cube, air is empty. */
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public boolean isAir() { return block.isAir(); }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return isAir() ? VoxelShape.EMPTY : VoxelShape.BLOCK;
    }

    @Override
    public String toString() {
        return block.toString();
    }
}
