/*
 * Base for direction heuristics: isRtl asks an optional DirectionAlgorithm and falls back to the
 * subclass's defaultIsRtl.
 */
package app.text;

import app.direction.DefaultDirectionAlgorithm;

public abstract class TextDirectionHeuristicBase {
    public final Object algorithm;

    public abstract boolean defaultIsRtl();

    public TextDirectionHeuristicBase(DefaultDirectionAlgorithm algorithm) {
        this.algorithm = algorithm;
    }

    public final boolean isRtl(CharSequence charSequence, int count) {
        // Null text, a negative count or a count beyond the length throws
        // IllegalArgumentException; a count of 0 on empty text is accepted.
        if(charSequence != null && count >= 0 && charSequence.length()-count >= 0){
            DirectionAlgorithm directionAlgorithm = (DirectionAlgorithm) this.algorithm;
            // without an algorithm the default direction decides
            if(directionAlgorithm == null){
                return defaultIsRtl();
            }
            int result = directionAlgorithm.checkRtl(charSequence, count);
            // A result of 0 means RTL and 1 means LTR; any other value, such as -1, uses the
            // default.
            if(result != 0){
                if(result != 1){
                    return defaultIsRtl();
                }
                return false;
            }
            return true;
        }
        throw new IllegalArgumentException();
    }
}
