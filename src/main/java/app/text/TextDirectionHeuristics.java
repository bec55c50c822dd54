/*
 * Four shared heuristics. LTR and RTL ask DefaultDirectionAlgorithm.INSTANCE and fall back to
 * their fixed direction, while the NO_LOCALE ones have no algorithm and return that fixed
 * direction for any valid input.
 */
package app.text;

import app.direction.DefaultDirectionAlgorithm;

public abstract class TextDirectionHeuristics {
    public static final LocaleDirectionHeuristic LTR = new LocaleDirectionHeuristic(DefaultDirectionAlgorithm.INSTANCE, false);
    public static final LocaleDirectionHeuristic LTR_NO_LOCALE = new LocaleDirectionHeuristic(null, false);
    public static final LocaleDirectionHeuristic RTL = new LocaleDirectionHeuristic(DefaultDirectionAlgorithm.INSTANCE, true);
    public static final LocaleDirectionHeuristic RTL_NO_LOCALE = new LocaleDirectionHeuristic(null, true);
}
