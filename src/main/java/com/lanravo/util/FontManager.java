package com.lanravo.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.annotation.ArrayRes;
import android.support.annotation.ColorRes;
import android.support.v4.util.SimpleArrayMap;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;

import com.lanravo.R;

/**
 * The global font manager.
 */
public class FontManager {

    // Z Symbol Code
    public static final String Z_SYMBOL_CODE = "\uD83C\uDD69";

    /** Singleton instance. */
    private static FontManager sInstance;

    /** The current asset manager */
    private AssetManager assets;

    /** Our available fonts. */
    private SimpleArrayMap<String, Typeface> fonts = new SimpleArrayMap<String, Typeface>();

    /** The default font filename */
    private String defaultFilename;

    /** Disable access to constructor. */
    private FontManager() {
        // Disallow instantiation
    }

    /**
     * @return The {@link FontManager} instance.
     */
    public static FontManager instance(Context context) {
        return instance(context, null);
    }

    /**
     * @return The {@link FontManager} instance.
     */
    public static FontManager instance(Context context, String defaultFont) {
        // The first caller's context supplies the AssetManager for the life of the process; later
        // contexts are ignored.
        if (sInstance == null) {
            sInstance = new FontManager();
            sInstance.assets = context.getAssets();
        }

        if (defaultFont != null) {
            sInstance.setDefault(defaultFont);
        }

        return sInstance;
    }

    /**
     * Set the default font to be used.
     *
     * @param defaultFilename The filename of the default font.
     */
    public void setDefault(String defaultFilename) {
        // The default only changes when the font actually loads, so an unknown name keeps the
        // previous default.
        if (defaultFilename != null && getFont(defaultFilename) != null) {
            this.defaultFilename = defaultFilename;
        }
    }

    /** @return The default font filename. */
    public String getDefaultFontName() {
        return defaultFilename;
    }

    /** @return The default font for the system. */
    public Typeface getDefaultFont() {
        return getFont(defaultFilename);
    }

    /** Get a font, by filename. */
    public Typeface getFont(String filename) {
        Typeface font;

        // containsKey is checked instead of a null get because failed lookups are cached as null,
        // so missing fonts are not retried.
        if (fonts.containsKey(filename)) {
            font = fonts.get(filename);
        }
        else {
            // The bare asset path is tried first, then the same name under "fonts/".
            font = fetchFont(filename);
            if (font == null) {
                font = fetchFont("fonts/" + filename);
            }

            fonts.put(filename, font);
        }

        return font;
    }

    /**
     * Internally retrieve an asset.
     *
     * @param filename The filename.
     * @return The found typeface, {@code null} otherwise.
     */
    private Typeface fetchFont(String filename) {
        Typeface typeface = null;
        try {
            typeface = Typeface.createFromAsset(assets, filename);
        }
        catch (RuntimeException e) {
            // createFromAsset signals a missing asset with a RuntimeException; it is logged and
            // turned into null.
            ContraUtils.log(getClass().getSimpleName(), "e", String.format("Could not find font at '%s'", filename));
            e.printStackTrace();
        }

        return typeface;
    }

    /**
     * @return A new {@link Spannable} with the default cash colors.
     */
    public static Spannable cashSpan(Context context, CharSequence text) {
        // The colour pair is passed in top-then-bottom order, so the gradient runs vertically at
        // angle 0.
        return gradientResourceSpan(context, text, R.color.cash_top, R.color.cash_bottom);
    }

    /**
     * @return A new {@link Spannable} with the default Z colors.
     */
    public static Spannable zSpan(Context context, CharSequence text) {
        return gradientResourceSpan(context, text, R.color.z_top, R.color.z_bottom);
    }

    public static Spannable ticketzSpan(Context context, CharSequence text) {
        return gradientResourceSpan(context, text, R.color.ticketz_top, R.color.ticketz_bottom);
    }

    /**
     * @param colorTopRes The top color (horizontally).
     * @param colorBottomRes The bottom color (horizontally).
     * @return A new {@link Spannable} using the given colors.
     */
    public static Spannable gradientResourceSpan(Context context, CharSequence text, @ColorRes int colorTopRes, @ColorRes int colorBottomRes) {
        int[] colors = new int[] {
                context.getResources().getColor(colorTopRes),
                context.getResources().getColor(colorBottomRes),
        };

        return gradientSpan(text, colors, 0f);
    }

    /**
     * @param colorsRes The integer array resource with the colors to be used.
     * @return A new {@link Spannable} using the given colors.
     */
    public static Spannable gradientResourceSpan(Context context, CharSequence text, @ArrayRes int colorsRes) {
        return gradientSpan(text, context.getResources().getIntArray(colorsRes), 0f);
    }

    /**
     * @param colors The gradient colors.
     * @return A new {@link Spannable} using the given colors.
     */
    public static Spannable gradientSpan(CharSequence text, int[] colors, float angle) {
        Spannable spannable = new SpannableStringBuilder(text);
        GradientSpan gradientSpan = new GradientSpan(colors, angle);
        // The span covers the whole text. Exclusive flags mean text inserted at either end does
        // not take the gradient.
        spannable.setSpan(gradientSpan, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannable;
    }

    /**
     * @param rgb The active color.
     * @return A new {@link Spannable} using the given colors.
     */
    public static Spannable colorSpan(CharSequence text, int rgb) {
        Spannable spannable = new SpannableStringBuilder(text);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(rgb);
        spannable.setSpan(colorSpan, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannable;
    }

    /**
     * @return The given {@code text} with the default font applied.
     */
    public Spannable span(CharSequence text) {
        return span(text, defaultFilename);
    }

    /**
     * @return The given {@code text} with the given font applied.
     */
    public Spannable span(CharSequence text, String fontFilename) {
        // A null or unloadable font yields plain text without a span instead of failing.
        Typeface font = getFont(fontFilename);

        Spannable spannable = new SpannableStringBuilder(text);
        if (font != null) {
            spannable.setSpan(new AssetTypefaceSpan(font), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spannable;
    }

    /**
     * Only the first 'z' or 'Z' is replaced. A match at index 0 is not replaced, and null is
     * returned when nothing changes.
     */
    public SpannableStringBuilder changeZStringToZSymbol(String kyles1dollaz) {
        SpannableStringBuilder changed = null;

        String lowercase = kyles1dollaz.toLowerCase();

        int index = lowercase.indexOf("z");

        if (index > 0) {
            changed = new SpannableStringBuilder(kyles1dollaz);
            AssetTypefaceSpan typefaceSpan = new AssetTypefaceSpan(getFont("fonts/symbola.otf"));
            // EXCLUSIVE_INCLUSIVE lets the span grow over the inserted two-char surrogate pair
            // that replaces the single letter.
            changed.setSpan(typefaceSpan, index, index + 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            // The replacement is one code point stored as two chars, so later indices in the text
            // shift by one.
            changed.replace(index, index + 1, Z_SYMBOL_CODE);
        }

        return changed;
    }

    /**
     * A simple span which replaces the desired {@link Typeface} locally
     * without affecting the entire {@code fontFamily} overall.
     */
    public static class AssetTypefaceSpan extends TypefaceSpan {
        private final Typeface newType;

        public AssetTypefaceSpan(Typeface type) {
            // The family name passed to the superclass is unused; drawing always uses newType.
            super("");
            newType = type;
        }

        @Override
        public Typeface getTypeface() {
            return newType;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            applyTypeFace(ds, newType);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            applyTypeFace(paint, newType);
        }

        /**
         * Apply the given {@code tf} to the {@code paint} object.
         */
        static void applyTypeFace(Paint paint, Typeface tf) {
            Typeface old = paint.getTypeface();
            int oldStyle = old == null ? 0 : old.getStyle();
            // Styles the old typeface had that tf lacks are simulated: fake bold, and a -0.25 skew
            // for italic.
            int fake = oldStyle & ~tf.getStyle();
            if ((fake & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }

            if ((fake & Typeface.ITALIC) != 0) {
                paint.setTextSkewX(-0.25f);
            }

            paint.setTypeface(tf);
        }
    }



}
