package com.lanravo.react;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.lanravo.react.modules.ExtraDimensionsModule;
import com.lanravo.react.modules.ReactStyleManagerModule;
import com.lanravo.react.views.SpotlightMaskedViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * PENDING (delete when src/main/java/com/lanravo/react/modules/LanravoModule.java leaves the pom
 * excludes, together with the exclude of src/main/java/com/lanravo/react/LanravoReactPackage.java):
 * the real package also registers LanravoModule, a hub file that joins last. This one registers
 * the rest, so the controller runs meanwhile.
 */
class LanravoReactPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(
                new ReactStyleManagerModule(reactContext),
                new ExtraDimensionsModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.<ViewManager>singletonList(new SpotlightMaskedViewManager());
    }
}
