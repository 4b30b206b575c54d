package com.lanravo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.widget.FrameLayout;

/**
 * FrameLayout that paints a mask colour over its whole area except the given holes, below its
 * children. The holes are in screen coordinates (as from getGlobalVisibleRect) and are moved into
 * the layout's own coordinates when drawn.
 */
public class MaskingFrameLayout extends FrameLayout {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect[] mAreas;
    private final Path mPath = new Path();
    /**
     * Reused on every frame, so drawing does not allocate.
     */
    private final int[] mLocation = new int[2];

    public MaskingFrameLayout(Context context, int maskColor, Rect... areas) {
        super(context);
        mPaint.setColor(maskColor);
        mPaint.setStyle(Paint.Style.FILL);
        // A null varargs array means no holes, so the whole area is masked.
        mAreas = areas == null ? new Rect[0] : areas;
        setWillNotDraw(false);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The screen position is read on every frame, so the holes stay over the same screen spots
        // if the layout moves.
        getLocationOnScreen(mLocation);
        mPath.reset();
        // Even-odd filling leaves every hole inside the full rectangle unpainted.
        mPath.setFillType(Path.FillType.EVEN_ODD);
        mPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        // Under even-odd filling, the area where two holes overlap is painted again.
        for (Rect area : mAreas) {
            if (area != null) {
                // Example: with the layout at (0, 100) on screen, the hole (10, 150, 60, 200) is
                // cut at (10, 50, 60, 100).
                mPath.addRect(area.left - mLocation[0], area.top - mLocation[1],
                        area.right - mLocation[0], area.bottom - mLocation[1], Path.Direction.CW);
            }
        }
        canvas.drawPath(mPath, mPaint);
        super.dispatchDraw(canvas);
    }
}
