/*
 * Turns a tear plane into scratch decals on the visible block faces it crosses, for client-side
 * rendering. project scans every loaded block in the plane's widened bounds and splits each
 * block's shape into boxes. It cuts each visible box face with the plane through
 * TearPlaneIntersections and skips segments already emitted. For each remaining segment it seeds
 * one SplittableRandom, which builds the strokes, then the appearance, then the timing, in that
 * order. Requests whose bounds would need more block checks than allowed produce no decals, and
 * the output stops once maxDecals is reached.
 */
package com.lanvidex.vix.client.tear;

import com.lanvidex.vix.VIX;
import com.lanvidex.vix.api.tear.TearPlane;
import com.lanvidex.vix.api.tear.TearRevealMode;
import com.lanvidex.vix.api.tear.TearStyle;
import com.lanvidex.vix.api.tear.TearTextureRegion;
import com.lanvidex.vix.client.lib.tear.TearDecal;
import com.lanvidex.vix.client.lib.tear.TearEffectRequest;
import com.lanvidex.vix.client.lib.tear.TearScratchAppearance;
import com.lanvidex.vix.client.lib.tear.TearScratchTiming;
import com.lanvidex.vix.client.lib.tear.TearStroke;
import com.lanvidex.vix.client.lib.tear.TearStrokePoint;
import com.lanvidex.vix.client.lib.tear.TearSurfaceProjector;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.SplittableRandom;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.ApiStatus;

@OnlyIn(Dist.CLIENT)
@ApiStatus.Internal
final class VoxelShapeTearProjector implements TearSurfaceProjector {

    /**
     * Tolerance for deciding that a shape box's face lies on the edge of its block cell, where
     * local coordinates run from 0 to 1.
     */
    private static final double BOUNDARY_EPSILON = 1.0e-6D;

    /**
     * Squared length below which a plane segment is treated as a point and gets a plain two-point
     * main stroke.
     */
    private static final double MIN_SEGMENT_LENGTH_SQUARED = 1.0e-10D;

    /**
     * Squared distance below which a secondary stroke point is dropped as a duplicate of the
     * previous one.
     */
    private static final double MIN_POINT_DISTANCE_SQUARED = 1.0e-8D;

    /**
     * Upper bound on main stroke subdivisions, so a long segment with a small target segment
     * length stays capped at 65 points.
     */
    private static final int MAX_SUBDIVISIONS = 64;

    /**
     * Returns an unmodifiable list, which is empty when the bounds fall outside the build height
     * or exceed the block check limit.
     */
    @Override
    public List<TearDecal> project(ClientLevel level, TearEffectRequest request) {
        TearPlane plane = request.plane();
        TearStyle style = request.style();
        // The margin widens the plane's bounds by one block plus the widest possible scratch edge
        // and the jitter amplitude; e.g. edgeWidth 0.1, scratchWidthVariation 0.5 and jaggedness
        // 0.2 give 1 + 0.15 + 0.2 = 1.35.
        double projectionMargin = 1.0D
                + style.edgeWidth() * (1.0D + style.scratchWidthVariation())
                + style.jaggedness();
        AABB projectionBounds = plane.bounds(projectionMargin);
        int minimumBlockX = Mth.floor(projectionBounds.minX);
        // Y is clamped to the level's build height so the scan never asks for blocks above or
        // below the world.
        int minimumBlockY = Math.max(level.getMinBuildHeight(), Mth.floor(projectionBounds.minY));
        int minimumBlockZ = Mth.floor(projectionBounds.minZ);
        int maximumBlockX = Mth.floor(projectionBounds.maxX);
        int maximumBlockY = Math.min(level.getMaxBuildHeight() - 1, Mth.floor(projectionBounds.maxY));
        int maximumBlockZ = Mth.floor(projectionBounds.maxZ);
        // Bounds lying fully above or below the build height leave an empty Y range after
        // clamping.
        if (minimumBlockY > maximumBlockY) {
            return List.of();
        }
        // Sizes are computed in long so that huge bounds cannot overflow int before the comparison
        // with maxBlockChecks; e.g. X from -2.5 to 1.2 floors to -3..1, a size of 5.
        long sizeX = (long) maximumBlockX - minimumBlockX + 1L;
        long sizeY = (long) maximumBlockY - minimumBlockY + 1L;
        long sizeZ = (long) maximumBlockZ - minimumBlockZ + 1L;
        long candidateBlockCount = sizeX * sizeY * sizeZ;
        if (candidateBlockCount > request.maxBlockChecks()) {
            VIX.LOGGER.warn(
                    "Skipped tear projection {} because its bounds require {} block checks (limit: {})",
                    request.id(),
                    candidateBlockCount,
                    request.maxBlockChecks()
            );
            return List.of();
        }
        List<TearDecal> decals = new ArrayList<>();
        // Keys are per block and face, so two boxes of one block that share a face and yield the
        // same segment produce only one decal.
        Set<SegmentKey> emittedSegments = new HashSet<>();
        for (int blockX = minimumBlockX; blockX <= maximumBlockX; blockX++) {
            for (int blockY = minimumBlockY; blockY <= maximumBlockY; blockY++) {
                for (int blockZ = minimumBlockZ; blockZ <= maximumBlockZ; blockZ++) {
                    BlockPos blockPos = new BlockPos(blockX, blockY, blockZ);
                    // Blocks in chunks that are not loaded are skipped rather than read.
                    if (!level.hasChunkAt(blockPos)) {
                        continue;
                    }
                    BlockState blockState = level.getBlockState(blockPos);
                    if (!request.blockFilter().test(level, blockPos, blockState)) {
                        continue;
                    }
                    // An empty collision context is used, so the shape does not depend on any
                    // entity.
                    VoxelShape voxelShape = blockState.getShape(level, blockPos, CollisionContext.empty());
                    if (voxelShape.isEmpty()) {
                        continue;
                    }
                    // Each box of a multi-box shape, such as stairs, is handled on its own so that
                    // inner faces get decals too.
                    List<AABB> localBoxes = voxelShape.toAabbs();
                    for (int boxIndex = 0; boxIndex < localBoxes.size(); boxIndex++) {
                        AABB localBox = localBoxes.get(boxIndex);
                        AABB worldBox = localBox.move(blockX, blockY, blockZ);
                        for (Direction face : Direction.values()) {
                            // Hidden faces are skipped before the plane intersection is computed.
                            if (!isFaceVisible(level, blockPos, blockState, localBox, face)) {
                                continue;
                            }
                            Optional<TearPlaneIntersections.Segment> intersection =
                                    TearPlaneIntersections.intersectFace(plane, createFaceCorners(worldBox, face));
                            if (intersection.isEmpty()) {
                                continue;
                            }
                            TearPlaneIntersections.Segment segment = intersection.get();
                            SegmentKey segmentKey = SegmentKey.create(blockPos, face, segment);
                            if (!emittedSegments.add(segmentKey)) {
                                continue;
                            }
                            // Mixing the request seed with block position, face and box index
                            // gives every decal its own reproducible seed, so the same request
                            // always draws the same scratches.
                            long decalSeed = mix64(
                                    request.seed()
                                            ^ blockPos.asLong()
                                            ^ (face.ordinal() + 1L) * 0x9E3779B97F4A7C15L
                                            ^ (boxIndex + 1L) * 0xC2B2AE3D27D4EB4FL
                            );
                            // This one generator is shared by strokes, appearance and timing in
                            // that order, so reordering these calls or adding draws changes every
                            // later value for a given seed.
                            SplittableRandom random = new SplittableRandom(decalSeed);
                            List<TearStroke> strokes = buildStrokes(segment, worldBox, face, style, random);
                            TearScratchAppearance appearance = buildAppearance(style, random);
                            TearScratchTiming timing = buildTiming(plane, segment, style, random);
                            decals.add(new TearDecal(blockPos, face, strokes, appearance, timing, decalSeed));
                            // Stops as soon as the decal cap is reached, leaving the rest of the
                            // scan unvisited.
                            if (decals.size() >= request.maxDecals()) {
                                return List.copyOf(decals);
                            }
                        }
                    }
                }
            }
        }
        return List.copyOf(decals);
    }

    /**
     * A face inside the block cell is always treated as visible; a face on the cell edge defers to
     * Block.shouldRenderFace against the neighbor in that direction.
     */
    private static boolean isFaceVisible(
            ClientLevel level,
            BlockPos blockPos,
            BlockState blockState,
            AABB localBox,
            Direction face
    ) {
        if (!touchesBlockBoundary(localBox, face)) {
            return true;
        }
        return Block.shouldRenderFace(blockState, level, blockPos, face, blockPos.relative(face));
    }

    /**
     * Compares the box's local coordinates with 0 or 1 on the axis of the face, within
     * BOUNDARY_EPSILON.
     */
    private static boolean touchesBlockBoundary(AABB localBox, Direction face) {
        return switch (face) {
            case DOWN -> Math.abs(localBox.minY) <= BOUNDARY_EPSILON;
            case UP -> Math.abs(localBox.maxY - 1.0D) <= BOUNDARY_EPSILON;
            case NORTH -> Math.abs(localBox.minZ) <= BOUNDARY_EPSILON;
            case SOUTH -> Math.abs(localBox.maxZ - 1.0D) <= BOUNDARY_EPSILON;
            case WEST -> Math.abs(localBox.minX) <= BOUNDARY_EPSILON;
            case EAST -> Math.abs(localBox.maxX - 1.0D) <= BOUNDARY_EPSILON;
        };
    }

    /**
     * Returns the four corners of the box face in order around its edge, so each consecutive pair,
     * including last to first, is one side of the face.
     */
    private static Vec3[] createFaceCorners(AABB worldBox, Direction face) {
        return switch (face) {
            case DOWN -> new Vec3[]{
                    new Vec3(worldBox.minX, worldBox.minY, worldBox.minZ),
                    new Vec3(worldBox.maxX, worldBox.minY, worldBox.minZ),
                    new Vec3(worldBox.maxX, worldBox.minY, worldBox.maxZ),
                    new Vec3(worldBox.minX, worldBox.minY, worldBox.maxZ)
            };
            case UP -> new Vec3[]{
                    new Vec3(worldBox.minX, worldBox.maxY, worldBox.minZ),
                    new Vec3(worldBox.minX, worldBox.maxY, worldBox.maxZ),
                    new Vec3(worldBox.maxX, worldBox.maxY, worldBox.maxZ),
                    new Vec3(worldBox.maxX, worldBox.maxY, worldBox.minZ)
            };
            case NORTH -> new Vec3[]{
                    new Vec3(worldBox.minX, worldBox.minY, worldBox.minZ),
                    new Vec3(worldBox.minX, worldBox.maxY, worldBox.minZ),
                    new Vec3(worldBox.maxX, worldBox.maxY, worldBox.minZ),
                    new Vec3(worldBox.maxX, worldBox.minY, worldBox.minZ)
            };
            case SOUTH -> new Vec3[]{
                    new Vec3(worldBox.minX, worldBox.minY, worldBox.maxZ),
                    new Vec3(worldBox.maxX, worldBox.minY, worldBox.maxZ),
                    new Vec3(worldBox.maxX, worldBox.maxY, worldBox.maxZ),
                    new Vec3(worldBox.minX, worldBox.maxY, worldBox.maxZ)
            };
            case WEST -> new Vec3[]{
                    new Vec3(worldBox.minX, worldBox.minY, worldBox.minZ),
                    new Vec3(worldBox.minX, worldBox.minY, worldBox.maxZ),
                    new Vec3(worldBox.minX, worldBox.maxY, worldBox.maxZ),
                    new Vec3(worldBox.minX, worldBox.maxY, worldBox.minZ)
            };
            case EAST -> new Vec3[]{
                    new Vec3(worldBox.maxX, worldBox.minY, worldBox.minZ),
                    new Vec3(worldBox.maxX, worldBox.maxY, worldBox.minZ),
                    new Vec3(worldBox.maxX, worldBox.maxY, worldBox.maxZ),
                    new Vec3(worldBox.maxX, worldBox.minY, worldBox.maxZ)
            };
        };
    }

    /**
     * The main stroke comes first, then optional branches and micro scratches; each branch and
     * micro scratch is kept only if it ends up with at least two points.
     */
    private static List<TearStroke> buildStrokes(
            TearPlaneIntersections.Segment segment,
            AABB worldBox,
            Direction face,
            TearStyle style,
            SplittableRandom random
    ) {
        TearStroke mainStroke = buildMainStroke(segment, worldBox, face, style, random);
        // Capacity covers the largest possible count: the main stroke plus every branch and micro
        // scratch.
        List<TearStroke> strokes = new ArrayList<>(1 + style.maxBranches() + style.maxMicroScratches());
        strokes.add(mainStroke);

        Vec3 lineVector = segment.end().subtract(segment.start());
        double lineLength = lineVector.length();
        // A near-zero segment has no usable direction, so only the main stroke is returned.
        if (lineLength <= 1.0e-5D) {
            return List.copyOf(strokes);
        }
        Vec3 lineDirection = lineVector.scale(1.0D / lineLength);
        Vec3 surfaceNormal = faceNormal(face);
        // The cross product of the face normal and the line direction lies in the face and is
        // perpendicular to the line, so it is the sideways direction for offsets.
        Vec3 lateralDirection = surfaceNormal.cross(lineDirection).normalize();

        for (int branchIndex = 0; branchIndex < style.maxBranches(); branchIndex++) {
            // Each of the maxBranches attempts succeeds with probability branchChance.
            if (random.nextDouble() > style.branchChance()) {
                continue;
            }
            // Branches start between 16% and 84% of the way along the main stroke, away from its
            // tapered ends.
            double anchorProgress = random.nextDouble(0.16D, 0.84D);
            Vec3 anchor = interpolate(mainStroke, anchorProgress);
            double side = random.nextBoolean() ? 1.0D : -1.0D;
            // The direction is mostly sideways with a small forward or backward lean, and points
            // to a random side.
            double forward = random.nextDouble(-0.22D, 0.58D);
            Vec3 branchDirection = lineDirection.scale(forward)
                    .add(lateralDirection.scale(side * random.nextDouble(0.72D, 1.18D)))
                    .normalize();
            // Length is the smaller of a random 0.18 to 0.48 and a share of the line length,
            // floored at 0.07; e.g. line length 0.5 times 0.4 gives 0.2, and with a random cap of
            // 0.3 the branch is 0.2 long.
            double branchLength = Math.min(
                    random.nextDouble(0.18D, 0.48D),
                    Math.max(0.07D, lineLength * random.nextDouble(0.24D, 0.52D))
            );
            // Branches get 3 to 5 points, 65% of the style's jaggedness, and thinner, fainter
            // width and opacity scales than the main stroke.
            buildSecondaryStroke(
                            anchor,
                            branchDirection,
                            branchLength,
                            3 + random.nextInt(3),
                            worldBox,
                            face,
                            style.jaggedness() * 0.65D,
                            random.nextDouble(0.34D, 0.58D),
                            random.nextDouble(0.62D, 0.90D),
                            random
                    )
                    .ifPresent(strokes::add);
        }

        for (int microIndex = 0; microIndex < style.maxMicroScratches(); microIndex++) {
            if (random.nextDouble() > style.microScratchChance()) {
                continue;
            }
            // Micro scratches start beside the main stroke, pushed 0.8 to 2.4 edge widths sideways
            // and then pulled back onto the face.
            double anchorProgress = random.nextDouble(0.12D, 0.88D);
            double side = random.nextBoolean() ? 1.0D : -1.0D;
            Vec3 anchor = interpolate(mainStroke, anchorProgress)
                    .add(lateralDirection.scale(side * style.edgeWidth() * random.nextDouble(0.8D, 2.4D)));
            anchor = clampToFace(anchor, worldBox, face);
            // A micro scratch runs roughly parallel to the main line, in either direction, with
            // only a slight sideways tilt.
            Vec3 microDirection = lineDirection.scale(random.nextBoolean() ? 1.0D : -1.0D)
                    .add(lateralDirection.scale(random.nextDouble(-0.34D, 0.34D)))
                    .normalize();
            double microLength = Math.min(
                    random.nextDouble(0.06D, 0.24D),
                    Math.max(0.04D, lineLength * random.nextDouble(0.10D, 0.28D))
            );
            // Micro scratches get 2 or 3 points and 28% of the jaggedness, making them shorter,
            // straighter and fainter than branches.
            buildSecondaryStroke(
                            anchor,
                            microDirection,
                            microLength,
                            2 + random.nextInt(2),
                            worldBox,
                            face,
                            style.jaggedness() * 0.28D,
                            random.nextDouble(0.16D, 0.31D),
                            random.nextDouble(0.28D, 0.58D),
                            random
                    )
                    .ifPresent(strokes::add);
        }

        return List.copyOf(strokes);
    }

    /**
     * Samples the segment at evenly spaced points, pushes each sideways by smoothed noise, and
     * keeps the points on the face.
     */
    private static TearStroke buildMainStroke(
            TearPlaneIntersections.Segment segment,
            AABB worldBox,
            Direction face,
            TearStyle style,
            SplittableRandom random
    ) {
        Vec3 lineVector = segment.end().subtract(segment.start());
        double lineLengthSquared = lineVector.lengthSqr();
        // The fallback stroke has two points at a fixed width scale of 0.12 and uses no random
        // draws.
        if (lineLengthSquared <= MIN_SEGMENT_LENGTH_SQUARED) {
            return new TearStroke(List.of(
                    new TearStrokePoint(segment.start(), 0.12F),
                    new TearStrokePoint(segment.end(), 0.12F)
            ));
        }
        double lineLength = Math.sqrt(lineLengthSquared);
        // Point count follows the target segment length; e.g. length 0.9 with target 0.25 gives
        // ceil(3.6) = 4 subdivisions, so 5 points, never fewer than 3.
        int subdivisions = Mth.clamp((int) Math.ceil(lineLength / style.targetSegmentLength()), 2, MAX_SUBDIVISIONS);
        Vec3 lineDirection = lineVector.scale(1.0D / lineLength);
        Vec3 lateralDirection = faceNormal(face).cross(lineDirection).normalize();
        List<TearStrokePoint> points = new ArrayList<>(subdivisions + 1);
        double correlatedOffset = 0.0D;
        for (int pointIndex = 0; pointIndex <= subdivisions; pointIndex++) {
            double progress = (double) pointIndex / subdivisions;
            Vec3 basePoint = segment.start().lerp(segment.end(), progress);
            // The sine envelope is zero at both ends and one in the middle, so the stroke's
            // endpoints stay on the plane segment while the middle wanders.
            double envelope = Math.sin(Math.PI * progress);
            // Each new offset keeps 58% of the previous one and adds 42% fresh noise, which gives
            // a smooth wander instead of independent spikes.
            correlatedOffset = correlatedOffset * 0.58D + random.nextDouble(-1.0D, 1.0D) * 0.42D;
            double fineOffset = random.nextDouble(-1.0D, 1.0D) * 0.28D;
            double offset = (correlatedOffset + fineOffset) * style.jaggedness() * envelope;
            Vec3 position = clampToFace(
                    basePoint.add(lateralDirection.scale(offset)),
                    worldBox,
                    face
            );
            // Width is full in the middle and drops to 1 - taperStrength at the ends; e.g.
            // taperStrength 0.7 leaves the ends at 0.3 before noise.
            double taper = 1.0D - style.taperStrength() * (1.0D - Math.pow(Math.max(0.0D, envelope), 0.58D));
            double widthNoise = randomScale(random, style.pointWidthVariation());
            // Width is floored at 0.06 so that noise cannot make a point vanish.
            float widthScale = (float) Math.max(0.06D, taper * widthNoise);
            points.add(new TearStrokePoint(position, widthScale));
        }
        return new TearStroke(points);
    }

    /**
     * Callers pass pointCount of at least 2, so pointCount - 1 is never zero in the progress
     * division.
     */
    private static Optional<TearStroke> buildSecondaryStroke(
            Vec3 anchor,
            Vec3 direction,
            double length,
            int pointCount,
            AABB worldBox,
            Direction face,
            double jaggedness,
            double widthScale,
            double opacityScale,
            SplittableRandom random
    ) {
        Vec3 surfaceNormal = faceNormal(face);
        Vec3 lateralDirection = surfaceNormal.cross(direction).normalize();
        List<TearStrokePoint> points = new ArrayList<>(pointCount);
        for (int pointIndex = 0; pointIndex < pointCount; pointIndex++) {
            double progress = (double) pointIndex / (pointCount - 1);
            double envelope = Math.sin(Math.PI * progress);
            // The lateral draw happens for every point, including ones that are dropped later, so
            // the sequence of random draws does not depend on clamping.
            Vec3 position = anchor.add(direction.scale(length * progress))
                    .add(lateralDirection.scale(random.nextDouble(-1.0D, 1.0D) * jaggedness * envelope));
            position = clampToFace(position, worldBox, face);
            // Clamping at a face edge can collapse neighbouring points together, so a point too
            // close to the last kept one is skipped.
            if (points.isEmpty()
                    || !(points.get(points.size() - 1).position().distanceToSqr(position) <= MIN_POINT_DISTANCE_SQUARED)) {
                // Width tapers from 1 at the anchor down to about 0.1 at the tip, as 0.04 to the
                // power 0.72, with a floor of 0.04.
                double taper = Math.pow(Math.max(0.04D, 1.0D - progress), 0.72D);
                double localVariation = random.nextDouble(0.82D, 1.18D);
                points.add(new TearStrokePoint(position, (float) Math.max(0.04D, taper * localVariation)));
            }
        }
        // A stroke that collapsed to one point cannot be drawn, so it is discarded.
        if (points.size() < 2) {
            return Optional.empty();
        }
        return Optional.of(new TearStroke(points, (float) widthScale, (float) opacityScale));
    }

    /**
     * Maps progress onto the polyline by point index, not by arc length; e.g. 5 points at progress
     * 0.6 give scaled index 2.4, so 40% of the way from point 2 to point 3. The stroke needs at
     * least two points.
     */
    private static Vec3 interpolate(TearStroke stroke, double progress) {
        List<TearStrokePoint> points = stroke.points();
        double scaledIndex = Mth.clamp(progress, 0.0D, 1.0D) * (points.size() - 1);
        // The cap at size - 2 keeps progress 1.0 on the last pair of points instead of reading
        // past the end.
        int pointIndex = Math.min((int) scaledIndex, points.size() - 2);
        double localProgress = scaledIndex - pointIndex;
        return points.get(pointIndex).position()
                .lerp(points.get(pointIndex + 1).position(), localProgress);
    }

    /**
     * The style must list at least one texture, because SplittableRandom.nextInt rejects a bound
     * of zero.
     */
    private static TearScratchAppearance buildAppearance(TearStyle style, SplittableRandom random) {
        List<TearTextureRegion> textures = style.textures();
        TearTextureRegion texture = textures.get(random.nextInt(textures.size()));
        // One width scale is shared by core and edge widths, so their ratio is kept.
        double widthScale = randomScale(random, style.scratchWidthVariation());
        // Opacity is 1 minus up to scratchOpacityVariation, clamped to the range 0 to 1.
        float opacity = (float) Mth.clamp(
                1.0D - random.nextDouble() * style.scratchOpacityVariation(),
                0.0D,
                1.0D
        );
        boolean mirrorU = style.randomTextureMirroring() && random.nextBoolean();
        return new TearScratchAppearance(
                texture,
                style.coreColor(),
                style.edgeColor(),
                style.coreWidth() * widthScale,
                style.edgeWidth() * widthScale,
                style.surfaceOffset(),
                opacity,
                mirrorU
        );
    }

    private static TearScratchTiming buildTiming(
            TearPlane plane,
            TearPlaneIntersections.Segment segment,
            TearStyle style,
            SplittableRandom random
    ) {
        // Lifetime is at least 1 tick, while the fades may be 0.
        int lifetime = varyTicks(style.lifetimeTicks(), style.lifetimeVariationTicks(), 1, random);
        int fadeIn = varyTicks(style.fadeInTicks(), style.fadeInVariationTicks(), 0, random);
        int fadeOut = varyTicks(style.fadeOutTicks(), style.fadeOutVariationTicks(), 0, random);
        // Fades are fitted into the lifetime, fade in first; e.g. lifetime 10, fadeIn 8 and
        // fadeOut 6 become 8 and 2.
        fadeIn = Math.min(fadeIn, lifetime);
        fadeOut = Math.min(fadeOut, lifetime - fadeIn);

        float revealProgress = calculateRevealProgress(plane, style.revealMode(), segment);
        // The reveal delay is a fraction of revealTicks based on where the segment lies along the
        // plane, plus up to delayVariationTicks of random delay.
        long revealDelay = Math.round(revealProgress * style.revealTicks());
        int delayVariation = style.delayVariationTicks() == 0
                ? 0
                : nextInclusive(random, style.delayVariationTicks());
        // The delay is capped so that delay plus lifetime still fits in an int.
        long delay = Math.min(Integer.MAX_VALUE - (long) lifetime, revealDelay + delayVariation);
        return new TearScratchTiming((int) delay, lifetime, fadeIn, fadeOut);
    }

    /**
     * Adds or subtracts a random amount from 0 to variationTicks; e.g. base 20 with variation 5
     * gives 15 to 25, then raises the result to the minimum. Zero variation uses no random draws.
     */
    private static int varyTicks(int baseTicks, int variationTicks, int minimum, SplittableRandom random) {
        if (variationTicks == 0) {
            return Math.max(minimum, baseTicks);
        }
        // variationTicks + 1 would overflow at Integer.MAX_VALUE, so that case draws from 0 to
        // MAX_VALUE - 1.
        int magnitude = variationTicks == Integer.MAX_VALUE
                ? random.nextInt(Integer.MAX_VALUE)
                : random.nextInt(variationTicks + 1);
        // Summing in long lets base plus magnitude exceed int before it is clamped back.
        long varied = (long) baseTicks + (random.nextBoolean() ? magnitude : -magnitude);
        return (int) Math.max(minimum, Math.min(Integer.MAX_VALUE, varied));
    }

    /**
     * Returns 1 plus or minus up to variation, floored at 0.01. A zero variation uses no random
     * draw, so changing a variation to or from zero shifts all later draws.
     */
    private static double randomScale(SplittableRandom random, double variation) {
        if (variation == 0.0D) {
            return 1.0D;
        }
        return Math.max(0.01D, 1.0D + random.nextDouble(-variation, variation));
    }

    /**
     * Returns 0 to maximum inclusive; at Integer.MAX_VALUE, where maximum + 1 would overflow, the
     * top value is MAX_VALUE - 1.
     */
    private static int nextInclusive(SplittableRandom random, int maximum) {
        return maximum == Integer.MAX_VALUE ? random.nextInt(Integer.MAX_VALUE) : random.nextInt(maximum + 1);
    }

    /**
     * Clamps the point into the box, then snaps the coordinate on the face's axis onto the face
     * plane, so strokes never leave the face they were built for.
     */
    private static Vec3 clampToFace(Vec3 point, AABB worldBox, Direction face) {
        double clampedX = Mth.clamp(point.x, worldBox.minX, worldBox.maxX);
        double clampedY = Mth.clamp(point.y, worldBox.minY, worldBox.maxY);
        double clampedZ = Mth.clamp(point.z, worldBox.minZ, worldBox.maxZ);
        return switch (face) {
            case DOWN -> new Vec3(clampedX, worldBox.minY, clampedZ);
            case UP -> new Vec3(clampedX, worldBox.maxY, clampedZ);
            case NORTH -> new Vec3(clampedX, clampedY, worldBox.minZ);
            case SOUTH -> new Vec3(clampedX, clampedY, worldBox.maxZ);
            case WEST -> new Vec3(worldBox.minX, clampedY, clampedZ);
            case EAST -> new Vec3(worldBox.maxX, clampedY, clampedZ);
        };
    }

    /**
     * The unit vector along the face's outward axis, e.g. UP gives (0, 1, 0).
     */
    private static Vec3 faceNormal(Direction face) {
        return new Vec3(face.getStepX(), face.getStepY(), face.getStepZ());
    }

    private static float calculateRevealProgress(
            TearPlane plane,
            TearRevealMode revealMode,
            TearPlaneIntersections.Segment segment
    ) {
        // INSTANT returns early without reading the plane; its case in the switch below only keeps
        // the switch complete.
        if (revealMode == TearRevealMode.INSTANT) {
            return 0.0F;
        }
        // Progress is measured at the segment's midpoint along the plane's axis.
        Vec3 midpoint = segment.start().add(segment.end()).scale(0.5D);
        double axisCoordinate = plane.axisCoordinate(midpoint);
        double progress = switch (revealMode) {
            case INSTANT -> 0.0D;
            // FORWARD shifts the axis coordinate by halfLength and divides by length; e.g.
            // halfLength 4, length 8 and coordinate 2 give 0.75.
            case FORWARD -> (axisCoordinate + plane.halfLength()) / plane.length();
            // FROM_CENTER uses the distance from the axis center; e.g. coordinate -2 with
            // halfLength 4 gives 0.5.
            case FROM_CENTER -> Math.abs(axisCoordinate) / plane.halfLength();
        };
        return (float) Mth.clamp(progress, 0.0D, 1.0D);
    }

    /**
     * Scrambles the bits with xor-shifts and multiplies, so inputs that differ in a few bits give
     * unrelated seeds.
     */
    private static long mix64(long value) {
        long mixed = value;
        mixed = (mixed ^ (mixed >>> 30)) * 0xBF58476D1CE4E5B9L;
        mixed = (mixed ^ (mixed >>> 27)) * 0x94D049BB133111EBL;
        return mixed ^ (mixed >>> 31);
    }

    // Direction-independent key of a quantized segment, used to skip duplicate decals.
    private record SegmentKey(
            long blockPosition,
            int face,
            long startX,
            long startY,
            long startZ,
            long endX,
            long endY,
            long endZ
    ) {

        /**
         * Endpoints are sorted so that a segment and its reverse give the same key.
         */
        private static SegmentKey create(BlockPos blockPos, Direction face, TearPlaneIntersections.Segment segment) {
            long[] firstPoint = quantize(segment.start());
            long[] secondPoint = quantize(segment.end());
            if (compare(firstPoint, secondPoint) > 0) {
                long[] swap = firstPoint;
                firstPoint = secondPoint;
                secondPoint = swap;
            }
            return new SegmentKey(
                    blockPos.asLong(),
                    face.ordinal(),
                    firstPoint[0],
                    firstPoint[1],
                    firstPoint[2],
                    secondPoint[0],
                    secondPoint[1],
                    secondPoint[2]
            );
        }

        /**
         * Snaps each coordinate to a grid of 1/4096 block, so endpoints that differ only by
         * rounding noise compare equal; e.g. x 10.00012 becomes 40960.
         */
        private static long[] quantize(Vec3 point) {
            return new long[]{
                    Math.round(point.x * 4_096.0D),
                    Math.round(point.y * 4_096.0D),
                    Math.round(point.z * 4_096.0D)
            };
        }

        /**
         * Compares x, then y, then z, and returns the first difference, or 0 when all three match.
         */
        private static int compare(long[] firstPoint, long[] secondPoint) {
            for (int coordinateIndex = 0; coordinateIndex < firstPoint.length; coordinateIndex++) {
                int comparison = Long.compare(firstPoint[coordinateIndex], secondPoint[coordinateIndex]);
                if (comparison != 0) {
                    return comparison;
                }
            }
            return 0;
        }
    }
}
