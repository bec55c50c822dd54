/*
 * A direction heuristic whose fallback direction is fixed at construction; isRtl returns that
 * fallback when the algorithm is null or gives neither 0 nor 1.
 */
package app.text;

import app.direction.DefaultDirectionAlgorithm;

public final class LocaleDirectionHeuristic extends TextDirectionHeuristicBase {
    public final boolean defaultRtl;

    @Override
    public final boolean defaultIsRtl() {
        return this.defaultRtl;
    }

    public LocaleDirectionHeuristic(DefaultDirectionAlgorithm algorithm, boolean defaultRtl) {
        super(algorithm);
        this.defaultRtl = defaultRtl;
    }
}
