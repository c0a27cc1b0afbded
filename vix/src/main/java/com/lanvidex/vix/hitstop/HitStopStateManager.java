/*
 * Running hit stops by entity id, with server and client states in separate maps, since the
 * integrated server and the client share entity ids but tick apart. A state plays its profile's
 * animation speed for the freeze ticks, returns linearly to 1 over the recovery ticks and is then
 * removed. The server tick (HitStopEvents) and the client tick (HitStopClientEvents) count them
 * down; MixinAnimationPlayer reads the speed on the side that ticks the animation.
 */
package com.lanvidex.vix.hitstop;

import com.lanvidex.vix.api.hitstop.HitStopProfile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HitStopStateManager {
    private static final Map<Integer, State> SERVER = new ConcurrentHashMap<>();
    private static final Map<Integer, State> CLIENT = new ConcurrentHashMap<>();

    private HitStopStateManager() {
    }

    /**
     * A new hit stop replaces a running one for the same entity and starts from its first tick.
     */
    public static void applyServer(int entityId, HitStopProfile profile) {
        apply(SERVER, entityId, profile);
    }

    public static void applyClient(int entityId, HitStopProfile profile) {
        apply(CLIENT, entityId, profile);
    }

    public static void tickServer() {
        tick(SERVER);
    }

    public static void tickClient() {
        tick(CLIENT);
    }

    public static void removeServer(int entityId) {
        SERVER.remove(entityId);
    }

    /**
     * 1 when the entity has no hit stop on that side.
     */
    public static float getAnimationSpeed(int entityId, boolean isClient) {
        State state = (isClient ? CLIENT : SERVER).get(entityId);
        return state == null ? 1.0F : state.speed();
    }

    private static void apply(Map<Integer, State> states, int entityId, HitStopProfile profile) {
        // A profile with neither freeze nor recovery would end before any tick reads it.
        if (profile.freezeTicks() + profile.recoveryTicks() > 0) {
            states.put(entityId, new State(profile));
        }
    }

    private static void tick(Map<Integer, State> states) {
        states.values().removeIf(State::tick);
    }

    private static final class State {
        private final HitStopProfile profile;
        private int elapsedTicks;

        private State(HitStopProfile profile) {
            this.profile = profile;
        }

        /**
         * Example: freeze 2, recovery 4, speed 0 gives 0, 0, 0.25, 0.5, 0.75, 1, then the state ends.
         */
        private float speed() {
            int recovered = this.elapsedTicks - this.profile.freezeTicks() + 1;
            if (recovered <= 0) {
                return this.profile.animationSpeed();
            }
            float progress = Math.min(1.0F, (float) recovered / this.profile.recoveryTicks());
            return this.profile.animationSpeed() + (1.0F - this.profile.animationSpeed()) * progress;
        }

        /**
         * Advances one tick; true once freeze and recovery have both run out.
         */
        private boolean tick() {
            return ++this.elapsedTicks >= this.profile.freezeTicks() + this.profile.recoveryTicks();
        }
    }
}
