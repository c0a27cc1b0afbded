/*
 * Captures the current fullscreen-pass render state and wraps it in an AutoCloseable scope, so a
 * try-with-resources block puts that state back on exit. Capture happens when the scope is
 * created, and each scope restores at most once.
 */
package com.lanvidex.vix.client.aaaeffect;

public final class AAAEffectRenderStateGuard {
    private AAAEffectRenderStateGuard() {
    }

    public static Scope capture() {
        return new Scope(AAAEffectFullscreenPass.RenderState.capture());
    }

    public static final class Scope implements AutoCloseable {
        /**
         * Null after close; non-null means a restore is still pending.
         */
        private AAAEffectFullscreenPass.RenderState state;

        private Scope(AAAEffectFullscreenPass.RenderState state) {
            this.state = state;
        }

        @Override
        public void close() {
            // Clear the state first so repeated close() calls restore only once.
            AAAEffectFullscreenPass.RenderState previousState = this.state;
            this.state = null;

            if (previousState != null) {
                previousState.restore();
            }
        }
    }
}
