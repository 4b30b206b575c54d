/*
 * Checks, under Robolectric, that a MaskingOverlayDialog subclass shows its content inside a
 * MaskingFrameLayout, and that the mask rectangles it was given survive a save and restore through
 * a real Parcel. The nested Overlay returns a bare TextView, so any wrapping the test sees comes
 * from the base dialog.
 */
package com.lanravo.fragment.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravo.widget.MaskingFrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MaskingOverlayDialogTest {

    /**
     * Smallest concrete subclass: createView is the hook the base dialog calls for its content,
     * and a plain TextView makes the wrapper easy to tell apart.
     */
    public static class Overlay extends MaskingOverlayDialog {
        @Override
        protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new TextView(inflater.getContext());
        }
    }

    @Test
    public void overlayIsWrappedInTheMaskAndKeepsItsHolesAcrossAParcelledState() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Overlay overlay = new Overlay();
        // A 100 by 100 pixel hole: left 10, top 20, right 110, bottom 120.
        Rect hole = new Rect(10, 20, 110, 120);
        overlay.setMaskArea(hole);
        overlay.showNow(activity.getSupportFragmentManager(), "overlay");
        assertTrue(overlay.getView() instanceof MaskingFrameLayout);
        assertTrue(((ViewGroup) overlay.getView()).getChildAt(0) instanceof TextView);

        Bundle state = new Bundle();
        overlay.onSaveInstanceState(state);
        // Writing the state into a Parcel and reading it back forces the Rect values through
        // Parcelable marshalling, instead of handing the same Bundle object to the new dialog.
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // Rewind to the start; without it createFromParcel would read from the end of the written
        // data.
        parcel.setDataPosition(0);
        Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
        // The restored bundle unparcels its values lazily with this class loader, which must be
        // able to load Rect.
        restored.setClassLoader(Rect.class.getClassLoader());

        Overlay recreated = new Overlay();
        // onCreate is called directly on a dialog that was never attached, so only the restoring
        // of saved state is exercised; mMaskAreas is read from the same package.
        recreated.onCreate(restored);
        assertArrayEquals(new Rect[]{hole}, recreated.mMaskAreas);
        assertTrue(recreated.isFullscreen());
    }
}
