/*
 * Tests one block of a level by position and state, and composes such tests. and, or and negate
 * wrap the receiver in new lambdas that call it at test time, and NON_AIR accepts every non-air
 * state.
 */
package com.lanvidex.vix.client.lib.decal;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Predicate used by anchored decals to scan the block surface they cover.
 */
@FunctionalInterface
@OnlyIn(Dist.CLIENT)
public interface DecalBlockFilter {
    DecalBlockFilter NON_AIR = (level, pos, state) -> !state.isAir();

    boolean test(BlockGetter level, BlockPos pos, BlockState state);

    default DecalBlockFilter and(DecalBlockFilter other) {
        // Null is rejected when filters are combined, not later when the result is first tested.
        // Both and and or short-circuit, so other is not evaluated once the first test decides.
        Objects.requireNonNull(other, "other");
        return (level, pos, state) -> test(level, pos, state) && other.test(level, pos, state);
    }

    default DecalBlockFilter or(DecalBlockFilter other) {
        Objects.requireNonNull(other, "other");
        return (level, pos, state) -> test(level, pos, state) || other.test(level, pos, state);
    }

    default DecalBlockFilter negate() {
        return (level, pos, state) -> !test(level, pos, state);
    }

    static DecalBlockFilter nonAir() {
        return NON_AIR;
    }
}
