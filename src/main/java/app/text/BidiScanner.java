package app.text;

/**
 * Walks a text by code points for TextDirectionFormatter.
 */
public final class BidiScanner {
    /**
     * Directionality of every char below 0x700, so the common scripts skip the Character lookup.
     */
    public static final byte[] DIR_TYPE_CACHE = new byte[0x700];

    static {
        // Filled once at class load.
        for (int i = 0; i < DIR_TYPE_CACHE.length; i++) {
            DIR_TYPE_CACHE[i] = Character.getDirectionality(i);
        }
    }

    public final CharSequence text;
    public final int length;
    public int pos;
    public char lastChar;

    public BidiScanner(CharSequence text) {
        this.text = text;
        this.length = text.length();
    }

    /**
     * Steps one code point back from pos and returns its directionality.
     */
    public byte previousDirectionality() {
        // pos must be above 0.
        lastChar = text.charAt(pos - 1);
        // A low surrogate may end a pair: a full pair moves pos back 2, a lone surrogate only 1.
        if (Character.isLowSurrogate(lastChar)) {
            int codePoint = Character.codePointBefore(text, pos);
            pos -= Character.charCount(codePoint);
            return Character.getDirectionality(codePoint);
        }
        pos--;
        // Chars below 0x700 come from the table.
        return lastChar < 0x700 ? DIR_TYPE_CACHE[lastChar] : Character.getDirectionality(lastChar);
    }
}
