package com.lanravo.react.modules;

import android.content.res.Resources;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.HashMap;
import java.util.Map;

/** Screen dimensions that React Native's own constants leave out: the status bar height. */
public class ExtraDimensionsModule extends ReactContextBaseJavaModule {
    static final String STATUS_BAR_HEIGHT = "STATUS_BAR_HEIGHT";

    public ExtraDimensionsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // The name the JS side uses: NativeModules.ExtraDimensions.
        return "ExtraDimensions";
    }

    /** STATUS_BAR_HEIGHT: a Float, in pixels (0 when the system does not say). */
    @Override
    public Map<String, Object> getConstants() {
        Resources resources = getReactApplicationContext().getResources();
        // Looked up by name in the framework's resources; getIdentifier returns 0 when there is no
        // such dimension.
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        Map<String, Object> constants = new HashMap<>();
        // A Float in pixels, e.g. 24dp at density 3 gives 72.0.
        constants.put(STATUS_BAR_HEIGHT, id > 0 ? (float) resources.getDimensionPixelSize(id) : 0f);
        return constants;
    }
}
