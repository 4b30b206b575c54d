package com.lanravo.fragment.base;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.R;
import com.lanravo.widget.MaskingFrameLayout;

import java.util.Arrays;

/**
 * A DialogFragment that supports area masks.
 */
public abstract class MaskingOverlayDialog extends OverlayDialogFragment {

    private static final String ARG_MASK_AREAS = ".maskAreas";
    private static final String ARG_MASK_COLOR = ".maskColor";

    protected Rect[] mMaskAreas;
    protected Integer mMaskColor;

    /**
     * Sets the color to use for the masking area.
     * If not specified, a default color is used.
     */
    public void setMaskColor(int color) {
        mMaskColor = color;
    }

    /**
     * Sets the area to use for the mask.
     */
    public void setMaskArea(Rect maskArea) {
        mMaskAreas = new Rect[] { maskArea };
    }

    /**
     * Sets the areas to use for the mask.
     */
    public void setMaskAreas(Rect... maskAreas) {
        mMaskAreas = maskAreas;
    }

    /**
     * Sets the mask color and areas.
     */
    public void setMask(int maskColor, Rect... maskAreas) {
        mMaskColor = maskColor;
        mMaskAreas = maskAreas;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setFullscreen(true);

        // Restores mask settings saved in onSaveInstanceState so a recreated dialog keeps the same
        // mask.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(ARG_MASK_COLOR)) {
                mMaskColor = savedInstanceState.getInt(ARG_MASK_COLOR);
            }
            if (savedInstanceState.containsKey(ARG_MASK_AREAS)) {
                // A parcelled Bundle gives back a Parcelable[], which cannot be cast to Rect[].
                Parcelable[] areas = savedInstanceState.getParcelableArray(ARG_MASK_AREAS);
                mMaskAreas = Arrays.copyOf(areas, areas.length, Rect[].class);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A null color is not saved, so after restore onCreateView again picks the default color.
        if (mMaskColor != null) {
            outState.putInt(ARG_MASK_COLOR, mMaskColor);
        }
        if (mMaskAreas != null) {
            outState.putParcelableArray(ARG_MASK_AREAS, mMaskAreas);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Window dim is zeroed so that only the masking layout darkens the screen.
        if (getDialog() != null)
            getDialog().getWindow().setDimAmount(0);

        if (mMaskColor == null)
            mMaskColor = getResources().getColor(R.color.tutorial_overlay);

        // mMaskAreas may still be null here when no area was ever set.
        MaskingFrameLayout layout = new MaskingFrameLayout(getActivity(), mMaskColor, mMaskAreas);

        View child = createView(inflater, layout, savedInstanceState);
        // In case the subclass has already added the child,
        // make sure to check before adding it again.
        if (layout.getChildCount() == 0) {
            layout.addView(child, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        return layout;
    }

    /**
     * Subclasses override this method to create the view that will be
     * returned from onCreateView.
     */
    protected abstract View createView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState);

}
