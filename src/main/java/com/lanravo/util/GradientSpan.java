package com.lanravo.util;

import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

/**
 * A gradient span.
 */
public class GradientSpan extends CharacterStyle implements UpdateAppearance {

    /** The gradient colors. */
    private final int[] mColors;

    /** The gradient position. */
    private final float[] mPositions;

    /** The angle of the gradient in degrees. */
    private final float mAngle;

    /** The active gradient. */
    private LinearGradient mGradient;

    /** The height. */
    private float mHeight;

    /** The gradient end x coordinate. */
    private float mEndX;

    /**
     * Create a new {@link GradientSpan} with the given {@code colors} and
     * {@code angle}.
     *
     * @param colors The colors to use.
     * @param angle  The angle to draw the gradient at.
     */
    public GradientSpan(int[] colors, float angle) {
        // Positions are filled in on the first draw. An array of one colour would divide by zero
        // there.
        mPositions = new float[colors.length];
        mColors = colors;
        mAngle = angle;
    }

    private float getHeight(TextPaint paint) {
        float descent = paint.getFontMetrics().descent;
        return Math.abs(descent) + Math.abs(paint.getFontMetrics().ascent);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        float height = getHeight(paint);
        // The gradient is rebuilt only when the font height changes, and a zero height keeps the
        // previous shader.
        if (height != 0 && height != mHeight) {
            mHeight = height;

            // The initial gradient.
            float gradientPosition = 1f / (mColors.length - 1);
            for (int i = 0; i < mColors.length; i++) {
                mPositions[i] = i * gradientPosition;
            }

            // Configure the gradient angle.
            if (mAngle > 0) {
                // A positive angle tilts the gradient end by height times tan(angle); for example
                // a height of 20 at 45 degrees gives an end x of 20. Zero or negative angles keep
                // the gradient vertical.
                mEndX = (float) (mHeight * Math.tan(mAngle * Math.PI / 180.0));
                ContraUtils.log(getClass().getSimpleName(), "d", String.format("(%.1f, %.1f)", mEndX, mHeight));
            }
            else {
                mEndX = 0;
            }

            // Initialize the gradient; it is applied to the paint below.
            mGradient = new LinearGradient(0, 0, mEndX, mHeight, mColors, null, Shader.TileMode.CLAMP);
        }

        paint.setShader(mGradient);
    }

}
