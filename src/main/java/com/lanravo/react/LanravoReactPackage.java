/*
 * Lists the SDK's native modules and view managers for React Native. Each call builds fresh
 * instances bound to the given context, so every React context gets its own three modules and view
 * manager.
 */
package com.lanravo.react;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.lanravo.react.modules.ExtraDimensionsModule;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.react.modules.ReactStyleManagerModule;
import com.lanravo.react.views.SpotlightMaskedViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The SDK's native modules and views, registered in each React context the controller creates. */
class LanravoReactPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The JS side finds each module by its getName, so no two modules listed here may share a
        // name.
        return Arrays.<NativeModule>asList(
                new LanravoModule(reactContext),
                new ReactStyleManagerModule(reactContext),
                new ExtraDimensionsModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.<ViewManager>singletonList(new SpotlightMaskedViewManager());
    }
}
