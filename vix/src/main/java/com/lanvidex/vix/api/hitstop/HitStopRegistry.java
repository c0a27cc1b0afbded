/*
 * Hit stop profiles keyed by Epic Fight attack animation id and phase index. VIX registers none
 * itself: other mods fill it with register, and HitStopEvents looks up the phase an attack hit in.
 */
package com.lanvidex.vix.api.hitstop;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public final class HitStopRegistry {
    /**
     * Concurrent, since mods may register during parallel setup while the server thread reads.
     */
    private static final Map<Key, HitStopProfile> PROFILES = new ConcurrentHashMap<>();

    private HitStopRegistry() {
    }

    /**
     * Sets the profile for one phase of an attack animation, replacing any earlier one.
     */
    public static void register(ResourceLocation animationId, int phaseIndex, HitStopProfile profile) {
        Objects.requireNonNull(animationId, "animationId");
        Objects.requireNonNull(profile, "profile");
        if (phaseIndex < 0) {
            throw new IllegalArgumentException("Phase index must not be negative: " + phaseIndex);
        }
        PROFILES.put(new Key(animationId, phaseIndex), profile);
    }

    public static Optional<HitStopProfile> find(ResourceLocation animationId, int phaseIndex) {
        return animationId == null ? Optional.empty()
                : Optional.ofNullable(PROFILES.get(new Key(animationId, phaseIndex)));
    }

    private record Key(ResourceLocation animationId, int phaseIndex) {
    }
}
