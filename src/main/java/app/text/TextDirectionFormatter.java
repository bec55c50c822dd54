/*
 * Wraps text in Unicode bidi control characters so that it keeps its own direction when shown
 * inside a left-to-right or right-to-left context. unicodeWrap asks a heuristic for the text's
 * direction and may put a mark before the text. It wraps the text in an embedding when that
 * direction differs from the context, then may put a mark after it. firstStrongDirection and
 * lastStrongDirection scan the text from either end with a BidiScanner and return 1 for RTL, -1
 * for LTR and 0 when undecided.
 */
package app.text;

import android.text.SpannableStringBuilder;

public final class TextDirectionFormatter {
    // With this flag set, unicodeWrap also puts a directional mark before the text
    public static final int DEFAULT_FLAGS = 2;
    /**
     * Formatter for a left-to-right context, with the leading-mark bit set.
     */
    public static final TextDirectionFormatter LTR_FORMATTER = new TextDirectionFormatter(false, DEFAULT_FLAGS, TextDirectionHeuristics.LTR);
    /**
     * LEFT-TO-RIGHT MARK (U+200E), assigned in the static block.
     */
    public static final String LRM_STRING;
    public static final TextDirectionFormatter RTL_FORMATTER = new TextDirectionFormatter(true, DEFAULT_FLAGS, TextDirectionHeuristics.LTR);
    /**
     * RIGHT-TO-LEFT MARK (U+200F).
     */
    public static final String RLM_STRING = Character.toString('\u200f');
    public final TextDirectionHeuristicBase defaultHeuristic;
    /**
     * Bit set; unicodeWrap tests only the DEFAULT_FLAGS bit.
     */
    public final int flags;
    /**
     * Direction of the surrounding text; marks and embeddings are chosen relative to it.
     */
    public final boolean isRtlContext;

    static {
        LRM_STRING = Character.toString('\u200e');
    }

    public TextDirectionFormatter(boolean isRtlContext, int flags, TextDirectionHeuristicBase defaultHeuristic) {
        this.isRtlContext = isRtlContext;
        this.flags = flags;
        this.defaultHeuristic = defaultHeuristic;
    }

    public static int firstStrongDirection(CharSequence text) {
        BidiScanner state = new BidiScanner(text);
        // The loop ends at a strong character outside any embedding or at the first non-control
        // character inside one.
        state.pos = 0;
        int firstNonEmptyEmbeddingLevel = 0;
        int lastNonEmptyEmbeddingLevel = 0;
        int embeddingLevel = 0;
        while (state.pos < state.length && firstNonEmptyEmbeddingLevel == 0) {
            byte dir;
            state.lastChar = state.text.charAt(state.pos);
            // A high surrogate starts a supplementary code point, so both chars are consumed and
            // the code point's directionality is looked up as one.
            if (Character.isHighSurrogate(state.lastChar)) {
                int codePoint = Character.codePointAt(state.text, state.pos);
                state.pos += Character.charCount(codePoint);
                dir = Character.getDirectionality(codePoint);
            } else {
                state.pos++;
                // Chars below U+0700 use the scanner's cached table instead of
                // Character.getDirectionality.
                if (state.lastChar < '\u0700') {
                    dir = BidiScanner.DIR_TYPE_CACHE[state.lastChar];
                } else {
                    dir = Character.getDirectionality(state.lastChar);
                }
            }
            if (dir != Character.DIRECTIONALITY_LEFT_TO_RIGHT) {
                if (dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT || dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
                    if (embeddingLevel == 0) {
                        return 1;
                    }
                } else if (dir == Character.DIRECTIONALITY_BOUNDARY_NEUTRAL) {
                    continue;
                } else {
                    switch (dir) {
                        case Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING:
                        case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
                            embeddingLevel++;
                            lastNonEmptyEmbeddingLevel = -1;
                            continue;
                        case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
                        case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
                            embeddingLevel++;
                            lastNonEmptyEmbeddingLevel = 1;
                            continue;
                        case Character.DIRECTIONALITY_POP_DIRECTIONAL_FORMAT:
                            embeddingLevel--;
                            lastNonEmptyEmbeddingLevel = 0;
                            continue;
                        default:
                            break;
                    }
                }
            } else if (embeddingLevel == 0) {
                return -1;
            }
            // Reached for a non-control character: at level 0 this stores 0 and the scan goes on,
            // while inside an embedding it ends the loop.
            firstNonEmptyEmbeddingLevel = embeddingLevel;
        }

        // Empty text, or text holding only neutrals such as spaces and digits outside embeddings,
        // ends up here with 0.
        if (firstNonEmptyEmbeddingLevel == 0) {
            return 0;
        }
        // lastNonEmptyEmbeddingLevel is the direction of the last embedding opened before the content. It is 0
        // when a PDF came last, so the opener has to be searched for backwards.
        if (lastNonEmptyEmbeddingLevel != 0) {
            return lastNonEmptyEmbeddingLevel;
        }
        // previousDirectionality steps backwards from the current position
        while (state.pos > 0) {
            byte dir = state.previousDirectionality();
            switch (dir) {
                case Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING:
                case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
                    // An opener at the content's own level is the embedding around it: for LRE RLE
                    // PDF x, the content sits at level 1, and the backward scan meets PDF (level
                    // 2), RLE (2 ≠ 1, so level 1), then LRE at level 1 and returns -1.
                    if (firstNonEmptyEmbeddingLevel == embeddingLevel) {
                        return -1;
                    }
                    embeddingLevel--;
                    break;
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
                    if (firstNonEmptyEmbeddingLevel == embeddingLevel) {
                        return 1;
                    }
                    embeddingLevel--;
                    break;
                case Character.DIRECTIONALITY_POP_DIRECTIONAL_FORMAT:
                    // Going backwards, a PDF leads into a deeper level, so the level rises.
                    embeddingLevel++;
                    break;
                default:
                    break;
            }
        }
        return 0;
    }

    /**
     * Returns the direction of the last strong character outside any embedding, or else of the
     * embedding around the last non-control character. Going backwards, a PDF raises the level and
     * an opener lowers it. lastNonEmptyEmbeddingLevel holds the embedding level of that last
     * character.
     */
    public static int lastStrongDirection(CharSequence text) {
        BidiScanner state = new BidiScanner(text);
        // Scans backwards from the end of the text.
        state.pos = state.length;
        int embeddingLevel = 0;
        int lastNonEmptyEmbeddingLevel = 0;
        while (state.pos > 0) {
            byte dir = state.previousDirectionality();
            if (dir != Character.DIRECTIONALITY_LEFT_TO_RIGHT) {
                if (dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT || dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
                    if (embeddingLevel == 0) {
                        return 1;
                    }
                    // Once the content's level is recorded, later characters matter only at level
                    // 0, so this one is skipped.
                    if (lastNonEmptyEmbeddingLevel != 0) {
                        continue;
                    }
                } else if (dir == Character.DIRECTIONALITY_BOUNDARY_NEUTRAL) {
                    continue;
                } else {
                    switch (dir) {
                        case Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING:
                        case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
                            // Example: for x RLE y PDF, the scan meets PDF (level 1), then y at
                            // level 1 (recorded as 1), then RLE with 1 == 1 and returns 1; x is
                            // never reached. A trailing opener with nothing after it also matches,
                            // since both values start at 0.
                            if (lastNonEmptyEmbeddingLevel == embeddingLevel) {
                                return -1;
                            }
                            embeddingLevel--;
                            continue;
                        case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
                        case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
                            if (lastNonEmptyEmbeddingLevel == embeddingLevel) {
                                return 1;
                            }
                            embeddingLevel--;
                            continue;
                        case Character.DIRECTIONALITY_POP_DIRECTIONAL_FORMAT:
                            // Going backwards, a PDF leads into a deeper level.
                            embeddingLevel++;
                            continue;
                        default:
                            if (lastNonEmptyEmbeddingLevel != 0) {
                                continue;
                            }
                            break;
                    }
                }
            } else {
                if (embeddingLevel == 0) {
                    return -1;
                }
                if (lastNonEmptyEmbeddingLevel != 0) {
                    continue;
                }
            }
            // Neutrals and numbers at level 0 record 0, which keeps the search open; inside an
            // embedding they record its level.
            lastNonEmptyEmbeddingLevel = embeddingLevel;
        }
        // Empty text, or text with only neutrals outside embeddings and no matching opener, gives
        // 0.
        return 0;
    }

    public final SpannableStringBuilder unicodeWrap(CharSequence charSequence, TextDirectionHeuristicBase heuristicBase) {
        boolean isRtl;
        // Null text gives null rather than an empty builder.
        if(charSequence == null) return null;
        // The passed heuristic, not defaultHeuristic, decides the direction over the text's full
        // length.
        isRtl = heuristicBase.isRtl(charSequence, charSequence.length());
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        // The trailing mark further down is added whatever the flags.
        if((this.flags & DEFAULT_FLAGS) != 0){
            TextDirectionHeuristicBase textDirectionHeuristicBase;
            if(isRtl){
                textDirectionHeuristicBase = TextDirectionHeuristics.RTL_NO_LOCALE;
            }else{
                textDirectionHeuristicBase = TextDirectionHeuristics.LTR_NO_LOCALE;
            }
            // The NO_LOCALE heuristics have no algorithm and return their fixed default, so isRtl2
            // always equals isRtl.
            boolean isRtl2 = textDirectionHeuristicBase.isRtl(charSequence, charSequence.length());
            // In an LTR context, RTL text or text starting with an RTL character gets an LRM; an
            // RTL context mirrors this with an RLM for LTR text or an LTR start.
            if(!this.isRtlContext && (isRtl2 || firstStrongDirection(charSequence) == 1)){
                spannableStringBuilder.append(LRM_STRING);
            }else if(this.isRtlContext && (!isRtl2 || firstStrongDirection(charSequence) == -1)){
                spannableStringBuilder.append(RLM_STRING);
            }
        }
        // Text whose direction differs from the context is wrapped in RLE (8235, U+202B) or LRE
        // (8234, U+202A) and closed with PDF (8236, U+202C).
        if(isRtl != this.isRtlContext){
            spannableStringBuilder.append(isRtl? (char) 8235: (char) 8234);
            spannableStringBuilder.append(charSequence);
            spannableStringBuilder.append((char) 8236);
        }else{
            spannableStringBuilder.append(charSequence);
        }
        TextDirectionHeuristicBase textDirectionHeuristicBase;
        if(isRtl){
            textDirectionHeuristicBase = TextDirectionHeuristics.RTL_NO_LOCALE;
        }else{
            textDirectionHeuristicBase = TextDirectionHeuristics.LTR_NO_LOCALE;
        }
        // The same test as at the start, but lastStrongDirection checks the end. Example: Hebrew
        // text in an LTR context becomes LRM, RLE, text, PDF, LRM.
        boolean isRtl3 = textDirectionHeuristicBase.isRtl(charSequence, charSequence.length());
        if(!this.isRtlContext && (isRtl3 || lastStrongDirection(charSequence) == 1)){
            spannableStringBuilder.append(LRM_STRING);
        }else if(this.isRtlContext && (!isRtl3 || lastStrongDirection(charSequence) == -1)){
            spannableStringBuilder.append(RLM_STRING);
        }
        return spannableStringBuilder;
    }
}
