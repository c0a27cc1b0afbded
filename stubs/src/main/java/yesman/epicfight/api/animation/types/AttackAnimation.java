/* Stand-in for Epic Fight's AttackAnimation (Epic Fight not available here): an animation split into timed attack phases. */
package yesman.epicfight.api.animation.types;

public class AttackAnimation extends StaticAnimation {
    public final Phase[] phases;

    public AttackAnimation(float totalTime, Phase... phases) {
        super(totalTime);
        this.phases = phases;
    }

    /** Splits the animation into phaseCount phases of equal length. */
    public AttackAnimation(float totalTime, int phaseCount) {
        this(totalTime, evenPhases(totalTime, phaseCount));
    }

    private static Phase[] evenPhases(float totalTime, int phaseCount) {
        Phase[] phases = new Phase[phaseCount];
        for (int i = 0; i < phaseCount; i++) {
            phases[i] = new Phase(totalTime * i / phaseCount, totalTime * (i + 1) / phaseCount);
        }
        return phases;
    }

    /** Index of the last phase that has started by this time; -1 before the first phase starts. */
    public int getPhaseOrderByTime(float time) {
        int order = -1;
        for (Phase phase : phases) {
            if (time >= phase.start) {
                order++;
            }
        }
        return order;
    }

    public static class Phase {
        public final float start;
        public final float end;

        public Phase(float start, float end) {
            this.start = start;
            this.end = end;
        }
    }
}
