/*
 * Scans the first count chars and stops at the first strong one; digits, spaces and punctuation
 * are skipped. INSTANCE is shared, as the class holds no state.
 */
package app.direction;

import app.text.DirectionAlgorithm;

/**
 * The first strong character decides: 0 for right-to-left, 1 for left-to-right, 2 when the text
 * has none.
 */
public final class DefaultDirectionAlgorithm implements DirectionAlgorithm {
    public static final DefaultDirectionAlgorithm INSTANCE = new DefaultDirectionAlgorithm();

    @Override
    public int checkRtl(CharSequence text, int count) {
        // count must not exceed text.length(). Example: "42 abc" skips 4, 2 and the space and
        // returns 1 at 'a'.
        for (int i = 0; i < count; i++) {
            switch (Character.getDirectionality(text.charAt(i))) {
                case Character.DIRECTIONALITY_LEFT_TO_RIGHT:
                case Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING:
                case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
                    return 1;
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
                    return 0;
                default:
                    break;
            }
        }
        // Also the result when count is 0.
        return 2;
    }
}
