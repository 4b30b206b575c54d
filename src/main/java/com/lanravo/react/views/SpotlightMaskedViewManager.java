package com.lanravo.react.views;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewGroupManager;
import com.lanravo.LanravoApplicationDelegate;

/**
 * The tutorial mask: a view over the screen whose children (the dimmed backdrop, tips) the JS side
 * draws, with a "spotlight" cut-out over the control being taught. Touches are taken by the mask,
 * except inside the spotlight when it is transparent: those reach the control under it.
 */
public class SpotlightMaskedViewManager extends ViewGroupManager<SpotlightMaskedViewManager.SpotlightMaskedView> {

    /**
     * JS finds this native view by this name, so the two must match.
     */
    @Override
    public String getName() {
        return "SpotlightMaskedView";
    }

    @Override
    protected SpotlightMaskedView createViewInstance(ThemedReactContext reactContext) {
        return new SpotlightMaskedView(reactContext);
    }

    /**
     * Sets the spotlight ({x, y, width, height} in JS points) of the mask with the given tag, on
     * the UI thread, and whether touches inside it go through; the callback gets true, or false
     * when no mask has the tag.
     */
    public static void onSpotlightMaskTouch(final int tag, final ReadableMap spotlightFrame,
                                            final boolean isTransparentTouch, final Callback callback) {
        ReactContext context = LanravoApplicationDelegate.getReactController().getReactInstanceManager().getCurrentReactContext();
        if (context == null) {
            callback.invoke(false);
            return;
        }
        // The block runs on the UI thread after the view operations already queued, so a mask
        // created in the same batch can be found.
        context.getNativeModule(UIManagerModule.class).addUIBlock(manager -> {
            View view;
            // An unknown tag throws; it is answered like a tag of another kind of view.
            try {
                view = manager.resolveView(tag);
            } catch (IllegalArgumentException e) {
                view = null;
            }
            if (!(view instanceof SpotlightMaskedView)) {
                callback.invoke(false);
                return;
            }
            ((SpotlightMaskedView) view).setSpotlight(spotlightFrame, isTransparentTouch);
            callback.invoke(true);
        });
    }

    public static class SpotlightMaskedView extends FrameLayout {
        private final Rect mSpotlight = new Rect();
        private boolean mTransparentTouch;

        public SpotlightMaskedView(Context context) {
            super(context);
        }

        void setSpotlight(ReadableMap frame, boolean transparentTouch) {
            float density = getResources().getDisplayMetrics().density;
            int left = (int) (frame.getDouble("x") * density);
            int top = (int) (frame.getDouble("y") * density);
            // Each value is scaled and truncated on its own: x 10.5 and width 100 at density 2
            // give left 21, right 221.
            mSpotlight.set(left, top, left + (int) (frame.getDouble("width") * density),
                    top + (int) (frame.getDouble("height") * density));
            mTransparentTouch = transparentTouch;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // An empty rect contains no point, so no touch passes through before the first
            // setSpotlight. Each event is tested on its own.
            if (mTransparentTouch && mSpotlight.contains((int) event.getX(), (int) event.getY())) {
                return false;
            }
            // True even when no child takes the event, so views under the mask get no touches
            // outside the spotlight.
            super.dispatchTouchEvent(event);
            return true;
        }
    }
}
