/* Stand-in for Minecraft's Level (host not available here): a plain world of stone and air with a game
 * time, loaded chunks within LOADED_CHUNK_RADIUS of the origin, a build range and entities by id. */
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class Level implements BlockGetter {
    public static final int LOADED_CHUNK_RADIUS = 8;

    public final boolean isClientSide;
    private final Map<Long, BlockState> blocks = new ConcurrentHashMap<>();
    private final Map<Integer, Entity> entities = new ConcurrentHashMap<>();
    private volatile long gameTime;

    public Level(boolean isClientSide) {
        this.isClientSide = isClientSide;
    }

    public boolean isClientSide() { return isClientSide; }

    public long getGameTime() { return gameTime; }
    public void setGameTime(long gameTime) { this.gameTime = gameTime; }
    public void tickTime() { gameTime++; }

    /**
     * Fixed at -64 to 320 here, the overworld's range; Minecraft reads the build range from the
     * level's dimension type.
     */
    public int getMinBuildHeight() { return -64; }
    public int getMaxBuildHeight() { return 320; }

    public boolean isOutsideBuildHeight(int y) {
        return y < getMinBuildHeight() || y >= getMaxBuildHeight();
    }

    /**
     * Only chunks within LOADED_CHUNK_RADIUS of the origin count as loaded here, whatever else
     * exists: block x 140 is chunk 8 and loaded, x 144 is chunk 9 and not; Minecraft asks its
     * chunk source instead.
     */
    public boolean hasChunkAt(BlockPos pos) {
        return Math.abs(pos.getX() >> 4) <= LOADED_CHUNK_RADIUS && Math.abs(pos.getZ() >> 4) <= LOADED_CHUNK_RADIUS;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Unset positions read as plain air here, even outside the build range, where Minecraft
        // gives void air.
        return blocks.getOrDefault(pos.asLong(), Blocks.AIR.defaultBlockState());
    }

    // Returns false outside the build range or unloaded chunks.
    public boolean setBlock(BlockPos pos, BlockState state) {
        // Takes no update flags and notifies nothing of the change, unlike Minecraft's setBlock,
        // whose flags choose neighbour and client updates.
        if (isOutsideBuildHeight(pos.getY()) || !hasChunkAt(pos)) {
            return false;
        }
        if (state.isAir()) {
            blocks.remove(pos.asLong());
        } else {
            blocks.put(pos.asLong(), state);
        }
        return true;
    }

    public boolean removeBlock(BlockPos pos) {
        return setBlock(pos, Blocks.AIR.defaultBlockState());
    }

    // The first non-air block the segment from..to enters (a voxel walk), or a MISS result at to.
    public BlockHitResult clip(Vec3 from, Vec3 to) {
        // Takes two points instead of a ClipContext and treats every non-air block as a full cube,
        // ignoring block shapes and fluids.
        Vec3 d = to.subtract(from);
        int x = Mth.floor(from.x), y = Mth.floor(from.y), z = Mth.floor(from.z);
        BlockPos start = new BlockPos(x, y, z);
        if (!getBlockState(start).isAir()) {
            return new BlockHitResult(from, Direction.getNearest(-d.x, -d.y, -d.z), start, true);
        }
        int sx = (int) Math.signum(d.x), sy = (int) Math.signum(d.y), sz = (int) Math.signum(d.z);
        double dx = sx == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0D / d.x);
        double dy = sy == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0D / d.y);
        double dz = sz == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0D / d.z);
        double tx = sx == 0 ? Double.POSITIVE_INFINITY : (sx > 0 ? x + 1 - from.x : from.x - x) * dx;
        double ty = sy == 0 ? Double.POSITIVE_INFINITY : (sy > 0 ? y + 1 - from.y : from.y - y) * dy;
        double tz = sz == 0 ? Double.POSITIVE_INFINITY : (sz > 0 ? z + 1 - from.z : from.z - z) * dz;
        while (true) {
            double t;
            Direction face;
            if (tx <= ty && tx <= tz) {
                t = tx;
                x += sx;
                tx += dx;
                face = sx > 0 ? Direction.WEST : Direction.EAST;
            } else if (ty <= tz) {
                t = ty;
                y += sy;
                ty += dy;
                face = sy > 0 ? Direction.DOWN : Direction.UP;
            } else {
                t = tz;
                z += sz;
                tz += dz;
                face = sz > 0 ? Direction.NORTH : Direction.SOUTH;
            }
            if (t > 1.0D) {
                return BlockHitResult.miss(to, Direction.getNearest(-d.x, -d.y, -d.z), BlockPos.containing(to.x, to.y, to.z));
            }
            BlockPos pos = new BlockPos(x, y, z);
            if (!getBlockState(pos).isAir()) {
                return new BlockHitResult(from.add(d.scale(t)), face, pos, false);
            }
        }
    }

    public void addEntity(Entity entity) {
        entities.put(entity.getId(), entity);
    }

    public Entity getEntity(int id) {
        return entities.get(id);
    }

    public Collection<Entity> getAllEntities() {
        return entities.values();
    }

}
