/*
 * Holds the paint, direction heuristic, break strategy and hyphenation frequency that shape a text
 * layout, and gives them value semantics. equals and hashCode compare the paint's size, scale,
 * skew, letter spacing, flags, locale, typeface and elegant-height setting. Both choose the locale
 * list or the single locale by API level, and toString prints the same fields. An instance is
 * built either from its parts or by copying a PrecomputedText.Params.
 */
package app.text;

import android.os.Build;
import android.text.PrecomputedText;
import android.text.TextDirectionHeuristic;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.Objects;

public final class TextLayoutParams {
    public final int breakStrategy;
    public final int hyphenationFrequency;
    public final TextDirectionHeuristic textDirection;
    /**
     * The first constructor keeps the caller's paint object itself, so changing that paint later
     * changes equals, hashCode and toString.
     */
    public final TextPaint textPaint;

    @Override
    public final int hashCode() {
        int hash;
        // From API 24 (N) the paint's locale list is used instead of its single text locale.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            hash = Objects.hash(this.textPaint.getTextSize(), this.textPaint.getTextScaleX(), this.textPaint.getTextSkewX(), this.textPaint.getLetterSpacing(), this.textPaint.getFlags(), this.textPaint.getTextLocales(), this.textPaint.getTypeface(), this.textPaint.isElegantTextHeight(), this.textDirection, this.breakStrategy, this.hyphenationFrequency);
        }else{
            hash = Objects.hash(this.textPaint.getTextSize(), this.textPaint.getTextScaleX(), this.textPaint.getTextSkewX(), this.textPaint.getLetterSpacing(), this.textPaint.getFlags(), this.textPaint.getTextLocale(), this.textPaint.getTypeface(), this.textPaint.isElegantTextHeight(), this.textDirection, this.breakStrategy, this.hyphenationFrequency);
        }
        return hash;
    }


    public TextLayoutParams(TextPaint textPaint, TextDirectionHeuristic textDirectionHeuristic, int breakStrategy, int hyphenationFrequency) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            new PrecomputedText.Params.Builder(textPaint).setBreakStrategy(breakStrategy).setHyphenationFrequency(hyphenationFrequency).setTextDirection(textDirectionHeuristic).build();
        }
        this.textPaint = textPaint;
        this.textDirection = textDirectionHeuristic;
        this.breakStrategy = breakStrategy;
        this.hyphenationFrequency = hyphenationFrequency;
    }

    /**
     * Copies the four values out of platform params; PrecomputedText.Params exists only from API
     * 28.
     */
    public TextLayoutParams(PrecomputedText.Params params) {
        this.textPaint = params.getTextPaint();
        this.textDirection = params.getTextDirection();
        this.breakStrategy = params.getBreakStrategy();
        this.hyphenationFrequency = params.getHyphenationFrequency();
    }

    @Override
    public final boolean equals(Object obj) {
        boolean equals = false;
        if(obj == this){
            return true;
        }
        if(!(obj instanceof TextLayoutParams)){
            return false;
        }
        TextLayoutParams textLayoutParams = (TextLayoutParams) obj;
        // Break strategy and hyphenation frequency are compared only on API 23 (M) and up.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(!(this.breakStrategy == textLayoutParams.breakStrategy && this.hyphenationFrequency == textLayoutParams.hyphenationFrequency)){
                return false;
            }
        }
        // Floats are compared with ==, so 0.0 and -0.0 match while NaN never does. Typefaces match
        // when both are null or equal, and font feature settings go through TextUtils.equals,
        // which treats two nulls as equal.
        if(this.textPaint.getTextSize() == textLayoutParams.textPaint.getTextSize() && this.textPaint.getTextScaleX() == textLayoutParams.textPaint.getTextScaleX() && this.textPaint.getTextSkewX() == textLayoutParams.textPaint.getTextSkewX() && this.textPaint.getLetterSpacing() == textLayoutParams.textPaint.getLetterSpacing() && TextUtils.equals(this.textPaint.getFontFeatureSettings(), textLayoutParams.textPaint.getFontFeatureSettings()) && this.textPaint.getFlags() == textLayoutParams.textPaint.getFlags() && this.textPaint.isElegantTextHeight() == textLayoutParams.textPaint.isElegantTextHeight() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N? this.textPaint.getTextLocales().equals(textLayoutParams.textPaint.getTextLocales()): this.textPaint.getTextLocale().equals(textLayoutParams.textPaint.getTextLocale())) && (this.textPaint.getTypeface() == null? textLayoutParams.textPaint.getTypeface() == null: this.textPaint.getTypeface().equals(textLayoutParams.textPaint.getTypeface()))){
            equals = true;
        }
        if(!equals){
            return false;
        }
        // The direction heuristic is compared by reference, so two distinct objects with the same
        // behavior are unequal.
        return this.textDirection == textLayoutParams.textDirection;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("{");
        sb.append("textSize=" + this.textPaint.getTextSize());
        sb.append(", textScaleX=" + this.textPaint.getTextScaleX());
        sb.append(", textSkewX=" + this.textPaint.getTextSkewX());
        sb.append(", letterSpacing=" + this.textPaint.getLetterSpacing());
        sb.append(", elegantTextHeight=" + this.textPaint.isElegantTextHeight());
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            sb.append(", textLocale=" + this.textPaint.getTextLocales());
        }else{
            sb.append(", textLocale=" + this.textPaint.getTextLocale());
        }
        sb.append(", typeface=" + this.textPaint.getTypeface());
        // Font variation settings are printed only from API 26 (O).
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            sb.append(", variationSettings=" + this.textPaint.getFontVariationSettings());
        }
        sb.append(", textDir=" + this.textDirection);
        sb.append(", breakStrategy=" + this.breakStrategy);
        sb.append(", hyphenationFrequency=" + this.hyphenationFrequency);
        sb.append("}");
        return sb.toString();
    }
}
