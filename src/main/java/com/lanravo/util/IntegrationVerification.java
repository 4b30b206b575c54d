/*
 * Checks at initialization that the host app is set up as this code requires. verify first checks
 * the manifest's game activity class; a failure goes to the listener's onError and verify returns
 * false without further checks. Only after that pass are the backup rules checked. On API 23 and
 * later, these read the app's fullBackupContent resource. They throw a RuntimeException when that
 * resource includes a file rule for "ota" or does not exclude one.
 */
package com.lanravo.util;

import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;

import com.lanravo.LanravoControlCenter;
import com.lanravo.model.FullBackupContent;
import com.lanravo.storage.LanravoAssetManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParserException;

@Singleton
public class IntegrationVerification {

    private static final String FILE = "file";

    @Inject LanravoAssetManager mAssetManager;
    @Inject Context mContext;

    @Inject
    IntegrationVerification () {}

    public boolean verify (LanravoControlCenter.InitializationListener listener) {
        if (!verifyActivity(listener)) return false;

        verifyManifest();

        return true;
    }

    private boolean verifyActivity (LanravoControlCenter.InitializationListener listener) {
        return verifyIsLanravoActivity(listener);
    }

    /**
     * Walks up from the game activity class toward android.app.Activity. It passes if any class on
     * the way, starting with the game class itself, is in a com.lanravo. package.
     */
    private boolean verifyIsLanravoActivity (LanravoControlCenter.InitializationListener listener) {
        Class<?> checkedClass = null;
        try {
            // Any failure to resolve or load the name is caught and leaves checkedClass null, so
            // it is reported as a missing activity.
            checkedClass = Class.forName(GameUtils.getGameActivityClassName(mContext));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (checkedClass == null) {
            listener.onError("Integration Error:\nLanravo game activity cannot be found in application's manifest file");
            return false;
        }
        boolean isLanravoActivity = false;
        String gameActivity = checkedClass.getSimpleName();
        Class<?> superclass = checkedClass.getSuperclass();
        // The check looks at checkedClass before advancing, so android.app.Activity itself is
        // never tested. The loop stops when no superclass is left.
        while (superclass != null && !checkedClass.getName().equals("android.app.Activity")) {
            // Example: for Game extends com.lanravo.LanravoActivity extends Activity, Game is
            // tested and fails, then LanravoActivity matches. For Game extends Activity directly,
            // the walk reaches Activity and stops with false.
            if (checkedClass.getName().startsWith("com.lanravo.")) {
                isLanravoActivity = true;
                break;
            }
            checkedClass = superclass;
            superclass = superclass.getSuperclass();
        }
        if (!isLanravoActivity) {
            // The game's activity class is named, not android.app.Activity where the walk stopped.
            listener.onError(String.format(Locale.getDefault(), "Integration Error:\nThe %s class must inherit from LanravoActivity or LanravoNativeActivity instead of Activity", gameActivity));
            return false;
        }
        return true;
    }

    private void verifyManifest() {
        verifyBackupRules();
    }

    private void verifyBackupRules() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        // Not supported before SDK 23
        try {
            final String fullBackupContentField = "fullBackupContent";
            Class<?> c = Class.forName("android.content.pm.ApplicationInfo");
            // The field holds the resource id of the backup rules XML. Zero or less means no
            // resource, which is passed on as null and counts as valid.
            Field field = c.getDeclaredField(fullBackupContentField);
            int resource = field.getInt(mContext.getApplicationInfo());

            boolean isValid = verifyFullBackupContent(resource <= 0 ? null : mAssetManager.getResourceFileData(resource, FullBackupContent.class));

            // RuntimeException is not among the caught types, so it propagates out of verify. The
            // listed checked exceptions, such as a missing field or unparsable XML, are only
            // printed, and the check ends without failing.
            if (!isValid) throw new RuntimeException("Integration Error: Please follow the minimum Auto Backup rules matching res/xml/backup_rules.xml in your fullBackupContent file");
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException | InstantiationException | IOException | XmlPullParserException e) {
            e.printStackTrace();
        }
    }

    private boolean verifyFullBackupContent(@Nullable FullBackupContent fullBackupContent) {
        // Null is valid. Otherwise a FILE rule named "ota" must be absent from the includes and
        // present in the excludes, so excluding it while also including it fails.
        return fullBackupContent == null || (!fullBackupContent.getIncludes().contains(FILE, "ota") && fullBackupContent.getExcludes().contains(FILE, "ota"));
    }
}
