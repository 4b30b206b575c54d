package com.lanravo;

import com.lanravo.context.LanravoContext;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.react.modules.ReactStyleManagerModule;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;

import java.lang.reflect.Field;

/** Drops the process-wide singletons between tests (Robolectric makes a new application each test). */
public final class TestStatics {

    private TestStatics() {
    }

    public static void reset() {
        clear(LanravoPreferences.class, "sInstance");
        clear(LanravoPreferences.class, "sCordovaDelegate");
        clear(LanravoUserPreferences.class, "sInstance");
        clear(LanravoApplicationDelegate.class, "sComponent");
        clear(LanravoApplicationDelegate.class, "sContext");
        // Launch and match flow
        clear(LanravoDBHelper.class, "sInstance");
        LanravoContext.clearCurrentMatch();
        clear(ReactStyleManagerModule.class, "sTheme");
    }

    private static void clear(Class<?> cls, String name) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
