package com.lanravo.util;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.text.TextPaint;

/**
 * A custom text paint according to a gradient.
 */
public class GradientTextPaint extends TextPaint {

    /** The offset of the gradient **/
    private float mOffset;

    /** The gradient colors. */
    private final int[] mColors;

    /** The gradient position. */
    private final float[] mPositions;

    /** The angle of the gradient in degrees. */
    private final float mAngle;

    /** The active gradient. */
    private LinearGradient mGradient;

    /** The height of the view. */
    private float mHeight;

    /** The width of the view. */
    private float mWidth;

    /**
     * Create a new {@link GradientTextPaint} with the given {@code colors} and {@code angle}.
     *
     * @param colors The colors to use.
     * @param angle  The angle to draw the gradient at.
     */
    public GradientTextPaint(int[] colors, float angle) {
        mPositions = new float[colors.length];
        mColors = colors;
        mAngle = angle;

        setAntiAlias(true);
        setColor(Color.BLACK);
    }

    private float getHeight(TextPaint paint) {
        float descent = paint.getFontMetrics().descent;
        return Math.abs(descent) + Math.abs(paint.getFontMetrics().ascent);
    }

    /**
     * Rebuilds only when height, width or offset changes.
     */
    public void setup(float height, float width, float offset) {
        if (height != 0 && (height != mHeight || width != mWidth || offset != mOffset)) {
            mHeight = height;
            mWidth = width;
            mOffset = offset;

            // Calculate dx and dy for the gradient
            float vectorAngle = ((int) mAngle + 180) % 360;
            if (vectorAngle < 0) {
                vectorAngle += 360;
            }

            double gradientAngle = vectorAngle - 180;

            // Convert into a rectangular co-ordinate system with 0/2Pi at positive
            // x-axis and pi/2 at positive y axis.
            double alpha = gradientAngle / 180 * Math.PI;

            // Determine on which side (A,B,C or D) of the rectangle the
            // line through the
            // center of the rectangle with angle alpha will end.
            // *--A--*
            // *D * B*
            // *--C--*
            double sinAlpha = Math.sin(alpha);
            double cosAlpha = Math.cos(alpha);
            int dx = 0;
            int dy = 0;
            // Picks the rectangle side the angled line hits first, so the gradient spans the box
            // edge to edge through its centre; for example 0 degrees on a 100 by 20 box runs from
            // x=0 to x=100.
            if (cosAlpha == 0
                || Math.abs(((double) height / 2) / sinAlpha) < Math
                    .abs(((double) width / 2) / cosAlpha)) {
                // Line intersects with A or C
                dx = (int) (cosAlpha * Math.abs(((double) height / 2) / sinAlpha));
                dy = (int) (sinAlpha * Math.abs(((double) height / 2) / sinAlpha));

            }
            else {
                // Line intersects with B or D
                dx = (int) (cosAlpha * Math.abs(((double) width / 2) / cosAlpha));
                dy = (int) (sinAlpha * Math.abs(((double) width / 2) / cosAlpha));
            }
            // Endpoints are mirrored about the centre and truncated to int; positions are null, so
            // the colours are spaced evenly.
            mGradient = new LinearGradient((int) (width / 2 + dx),
                (int) (height / 2 + dy), (int) (width / 2 - dx),
                (int) (height / 2 - dy), mColors, null, Shader.TileMode.CLAMP);
        }

        setShader(mGradient);
    }
}
