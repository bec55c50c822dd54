/*
 * Decides the direction of a text prefix; TextDirectionHeuristicBase reads 0 as RTL and 1 as LTR.
 */
package app.text;

public interface DirectionAlgorithm {
    int checkRtl(CharSequence text, int count);
}
