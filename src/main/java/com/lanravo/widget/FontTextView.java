package com.lanravo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.util.FontManager;

/**
 * TextView drawn in an asset font: the one named by the {@code skzFont} attribute, otherwise the
 * FontManager's default font; with neither, the system font stays.
 */
public class FontTextView extends TextView {

    public FontTextView(Context context) {
        this(context, null);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        // The platform TextView default style, so theming still applies.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Typeface font = assetFont(context, attrs);
        if (font != null) {
            setTypeface(font);
        }
    }

    /** The font named by {@code skzFont} in {@code attrs}, else the default one; null if none loads. */
    static Typeface assetFont(Context context, AttributeSet attrs) {
        String name = null;
        if (attrs != null) {
            // The TypedArray is read before it is recycled and is not touched afterwards.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FontTextView);
            name = a.getString(R.styleable.FontTextView_skzFont);
            a.recycle();
        }
        FontManager fonts = FontManager.instance(context);
        // An explicit skzFont wins even when it fails to load, which gives null. The default is
        // tried only when a default name is set.
        return name != null ? fonts.getFont(name)
                : fonts.getDefaultFontName() == null ? null : fonts.getDefaultFont();
    }
}
