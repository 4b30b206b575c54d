package com.lanravo.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText in an asset font (see {@link FontTextView}) that reports keys reaching it before the
 * input method handles them, such as the Back key that closes the keyboard without clearing focus.
 */
public class FontEditText extends EditText {

    public interface KeyImeChangeListener {
        void onKeyIme(int keyCode, KeyEvent event);
    }

    private KeyImeChangeListener mKeyImeChangeListener;

    public FontEditText(Context context) {
        this(context, null);
    }

    public FontEditText(Context context, AttributeSet attrs) {
        // The same default style the platform EditText uses, so its look and editability are kept.
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public FontEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Typeface font = FontTextView.assetFont(context, attrs);
        // Without an asset font, the styled typeface stays.
        if (font != null) {
            setTypeface(font);
        }
    }

    public void setKeyImeChangeListener(KeyImeChangeListener listener) {
        mKeyImeChangeListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The listener sees every key before the input method, both down and up events. It cannot
        // consume them.
        if (mKeyImeChangeListener != null) {
            mKeyImeChangeListener.onKeyIme(keyCode, event);
        }
        // Returning super's result lets the key continue to the input method as usual.
        return super.onKeyPreIme(keyCode, event);
    }
}
