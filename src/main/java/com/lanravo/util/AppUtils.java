package com.lanravo.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.widget.Toast;

import com.lanravo.BuildConfig;
import com.lanravo.R;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.storage.LanravoPreferences;

import java.util.ArrayList;

/**
 * Launch checks of the game's integration and of the device, and small app-level helpers.
 */
public class AppUtils {
    private static final String TAG = "AppUtils";

    private AppUtils() {
    }

    /**
     * The game's integration errors, shown by WelcomeActivity one per line (so no message holds a
     * comma): the game id, which every server call sends.
     */
    public static ArrayList<String> checkVariables(Activity activity) {
        // An empty list means the integration passed.
        ArrayList<String> errors = new ArrayList<>();
        String gameId = LanravoPreferences.instance(activity).getGameId();
        // Whitespace around the id is ignored, so an id of only spaces counts as missing.
        if (gameId == null || gameId.trim().isEmpty()) {
            errors.add("The game ID is missing: set the lanravo_game_id meta-data");
        } else if (!gameId.trim().matches("\\d+")) {
            errors.add("The game ID \"" + gameId + "\" is not a number");
        }
        return errors;
    }

    /** Whether this runs on an emulator, judged by the build's names. */
    public static boolean isEmulator() {
        // Any single match counts. Each Build field may be null, hence the null-safe helpers.
        return startsWith(Build.FINGERPRINT, "generic") || startsWith(Build.FINGERPRINT, "unknown")
                || contains(Build.MODEL, "google_sdk") || contains(Build.MODEL, "Emulator")
                || contains(Build.MODEL, "Android SDK built for") || contains(Build.MANUFACTURER, "Genymotion")
                || contains(Build.HARDWARE, "goldfish") || contains(Build.HARDWARE, "ranchu")
                || (startsWith(Build.BRAND, "generic") && startsWith(Build.DEVICE, "generic"))
                || "google_sdk".equals(Build.PRODUCT) || startsWith(Build.PRODUCT, "sdk_gphone");
    }

    private static boolean startsWith(String value, String prefix) {
        return value != null && value.startsWith(prefix);
    }

    private static boolean contains(String value, String part) {
        return value != null && value.contains(part);
    }

    /**
     * When the server or the game differs from the last launch's, the stored account, grant and
     * matches belong to the other one: they are dropped (as on log out), so the player signs in
     * anew.
     */
    public static void checkEnvironment(Activity activity) {
        LanravoPreferences prefs = LanravoPreferences.instance(activity);
        String lastServerUrl = prefs.getLastKnownServerUrl();
        String lastGameId = prefs.getLastKnownGameId();
        // A null last value (first launch) never counts as a change, so nothing is cleared then.
        boolean serverChanged = lastServerUrl != null && !lastServerUrl.equals(prefs.getServerUrl());
        boolean gameChanged = lastGameId != null && !lastGameId.equals(prefs.getGameId());
        if (serverChanged || gameChanged) {
            ContraUtils.log(TAG, "i", "Server or game changed since the last launch: clearing the stored account");
            // Preferences and stored matches are cleared together, so neither outlives the account
            // it was stored with.
            prefs.clearPrefs();
            LanravoDBHelper.getInstance(activity).clearDBOnExists();
        }
    }

    /**
     * When the SDK version (name) differs from the last launch's, the files fetched over the air
     * were for the other version: their ETags are dropped so that each is fetched in full again.
     */
    public static void checkAppCodeVersion(Activity activity) {
        LanravoPreferences prefs = LanravoPreferences.instance(activity);
        String lastVersion = prefs.getLastKnownVersionCode();
        // A null last version keeps the ETags. The stored value is compared with the version name.
        if (lastVersion != null && !lastVersion.equals(BuildConfig.VERSION_NAME)) {
            ContraUtils.log(TAG, "i", "SDK updated from " + lastVersion + " to " + BuildConfig.VERSION_NAME);
            // With no ETag sent, each download gets a full response instead of a not-modified one.
            for (String url : prefs.getETags().keySet()) {
                prefs.removeETag(url);
            }
        }
    }

    /** Tells the player, on each call, that the game runs against the sandbox server. */
    public static void warnIfSandbox(Activity activity) {
        if (LanravoPreferences.instance(activity).isSandboxEnvironment()) {
            // Shown on every call, not once per session.
            Toast.makeText(activity, R.string.skz_sandbox_warning, Toast.LENGTH_SHORT).show();
        }
    }

    public static RoundedBitmapDrawable createRoundCornerBitmap(Context context, Bitmap bitmap, int cornerRadius) {
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
        // The radius is in pixels.
        drawable.setCornerRadius(cornerRadius);
        return drawable;
    }

    /** The drawable's own bitmap, or the drawable drawn on a new one of its size. */
    public static Bitmap getBitmapFromDrawable(Drawable drawable) {
        // The drawable's own bitmap is returned, not a copy, so changing it changes the drawable.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size report -1; the floor of 1 keeps createBitmap from
        // failing on a zero or negative size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds match the canvas so the drawable fills the whole bitmap.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
