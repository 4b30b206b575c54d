/*
 * Builds a debug screen that shows app, build, user, device, push, bundle-source and tracking
 * details, with buttons that change debug settings. onCreateView inflates the layout, fills the
 * text once through updateDebugText, and wires each button. The push-register button is the only
 * one that refreshes the text afterwards. The toggle buttons flip a LanravoPreferences flag and
 * report the new state in a toast. The force-update button starts an over-the-air package update
 * and shows a progress modal for a fixed ten seconds, not until the download ends.
 */
package com.lanravo.fragment;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.lanravo.BuildConfig;
import com.lanravo.R;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.fragment.base.BaseLanravoFragment;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.User;
import com.lanravo.push.PushRegistrationService;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.react.LanravoReactNativeControllerImpl;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.tracking.TrackManager;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.Fingerprint;
import com.lanravo.util.GameSetting;

import java.util.Locale;

public class DebugMenuFragment extends BaseLanravoFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_debug_menu, container, false);

        updateDebugText(view);

        this.byIdWithClick(view, R.id.debug_menu_ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the screen through the activity's normal back handling.
                getActivity().onBackPressed();
            }
        });

        this.byIdWithClick(view, R.id.debug_menu_register, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Push is marked enabled in preferences before registering; getView() then
                // supplies this fragment's root view for the refresh.
                LanravoPreferences prefs = LanravoPreferences.instance(getActivity());
                prefs.setPushEnabled(true);

                PushRegistrationService.register(getActivity().getApplicationContext());
                Toast.makeText(getActivity(), "Registered Push", Toast.LENGTH_SHORT).show();

                updateDebugText(getView());
            }
        });

        this.byIdWithClick(view, R.id.debug_menu_toggle_logging, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The argument-less instance() is used by the toggles, unlike the context-taking
                // form used for push and the debug text.
                LanravoPreferences prefs = LanravoPreferences.instance();
                prefs.toggleLoggingStatus();
                String log = prefs.getLoggingStatus() ? "Logging enabled" : "Logging disabled";
                Toast.makeText(getActivity(), log, Toast.LENGTH_SHORT).show();
            }
        });

        this.byIdWithClick(view, R.id.debug_menu_toggle_yojimbo_logging, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LanravoPreferences prefs = LanravoPreferences.instance();
                prefs.toggleYojimboLoggingStatus();
                String log = prefs.getYojimboLoggingStatus() ? "Yojimbo Logging enabled" : "Yojimbo Logging disabled";
                Toast.makeText(getActivity(), log, Toast.LENGTH_SHORT).show();
            }
        });

        this.byIdWithClick(view, R.id.debug_menu_force_update, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The update is requested before the activity null check, so it starts even when
                // no modal can be shown.
                LanravoApplicationDelegate.getReactController().updateOTAPackage(true);
                final FragmentActivity activity = getActivity();
                if (activity != null) {
                    ProgressModalDialog.show("Loading...", activity.getSupportFragmentManager());
                    // After 10000 ms (10 s) the modal is dismissed from the activity it was shown
                    // on, which is kept here since this screen may have been left by then.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ProgressModalDialog.dismiss(activity.getSupportFragmentManager());
                            Toast.makeText(activity, "Download Should Be Finished", Toast.LENGTH_LONG).show();
                        }
                    }, 10000);

                    // Shown right away, while the delayed dismissal is still pending.
                    Toast.makeText(getActivity(), "Download Started (approx. 10s)", Toast.LENGTH_LONG).show();
                }
            }
        });

        this.byIdWithClick(view, R.id.debug_menu_toggle_analytics, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LanravoPreferences prefs = LanravoPreferences.instance();
                // The status is read after toggling, so the toast shows the new state; any value
                // outside -1 to 3 leaves "Error".
                prefs.toggleSyncAnalyticsStatus();
                String messages = "Error";
                switch (prefs.getSyncAnalyticsStatus()) {
                    case -1:
                        messages = "All Sync Analytics Enabled";
                        break;
                    case 1:
                        messages = "Sync Client API Analytics Enabled";
                        break;
                    case 2:
                        messages = "Sync Internal Analytics Enabled";
                        break;
                    case 3:
                        messages = "Sync JNI Bridge Analytics Enabled";
                        break;
                    case 0:
                        messages = "Sync Analytics Disabled";
                        break;
                }
                Toast.makeText(getActivity(), messages, Toast.LENGTH_SHORT).show();
            }
        });

        return view;
    }

    private void updateDebugText(View view) {
        // Both preference stores are opened with the application context.
        LanravoUserPreferences userPrefs = LanravoUserPreferences.instance(getActivity().getApplicationContext());
        LanravoPreferences prefs = LanravoPreferences.instance(getActivity().getApplicationContext());
        DeviceUtils deviceUtils = LanravoApplicationDelegate.getDeviceUtils();
        LanravoReactNativeController reactNativeController = LanravoApplicationDelegate.getReactController();

        // Raw setting values; formatWithSource pairs each with where the controller says its
        // bundle or theme comes from.
        String jsbundleBase = prefs.getSetting(GameSetting.OTA_BASE_PACKAGE_URL);
        String theme = prefs.getSetting(GameSetting.CUSTOM_THEME_URL);

        String jsbundleBaseSrc = formatWithSource(reactNativeController, jsbundleBase, false);
        String themeSrc = formatWithSource(reactNativeController, theme, true);

        TextView debugText = byId(view, R.id.debug_menu_text);

        User user = userPrefs.getUser();
        // With no stored user, the name and id are shown as empty strings.
        String userName = user == null ?
                "" :
                user.getUsername();

        String userId = user == null ?
                "" :
                user.getId();

        String unity = prefs.isUnity() ?
                "true" :
                "false";

        String firebase = "(NONE)";

        String fingerprint =
                Fingerprint.fingerprint(view.getContext());

        // Unless replay beta is enabled, only the last six characters are shown, which requires at
        // least six; a 40-character fingerprint becomes "..." plus characters 34 to 39.
        if (!prefs.replayBetaEnabled()) {
            fingerprint = "..." + fingerprint.substring(fingerprint.length() - 6, fingerprint.length());
        }


        try {
            // Class.forName throws when the Firebase class is absent, and the catch then keeps
            // "(NONE)"; a null token from getToken is shown as is, and the log records only
            // whether a token exists.
            Class.forName("com.google.firebase.iid.FirebaseInstanceId");
            firebase = FirebaseInstanceId.getInstance().getToken();
            ContraUtils.log("Firebase token: ", "d", firebase != null ? "(present)" : "(none)");
        } catch (Exception e) {
            ContraUtils.log(getClass().getSimpleName(), "d", "No Firebase integrated");
        }

        // Joins two string resources, so the argument order must match the placeholders in
        // skz_debug_menu_message_1 and skz_debug_menu_message_2; the build type is always shown as
        // "Release".
        String message =
                getString(R.string.skz_debug_menu_message_1,
                        BuildConfig.VERSION_NAME,
                        reactNativeController.getOTAVersion(),
                        prefs.getApplicationVersion(),
                        "Release",
                        prefs.getEnvironmentName(),
                        prefs.getGameId(),
                        unity,
                        userName,
                        userId,
                        firebase,
                        fingerprint,
                        Build.MANUFACTURER) +
                        getString(R.string.skz_debug_menu_message_2,
                                Build.MODEL,
                                Build.VERSION.RELEASE,
                                deviceUtils.getDeviceId(),
                                jsbundleBaseSrc,
                                themeSrc);

        // Tracking status and counters are read from TrackManager's static getters at the moment
        // the text is built.
        String trackingMessage = getString(R.string.skz_debug_menu_message_3,
                TrackManager.getIsKochavaInitialized(),
                TrackManager.getKochavaID(),
                TrackManager.getEventsAttempted(),
                TrackManager.getSkippedEvents(),
                TrackManager.getIdentityLinksMade(),
                TrackManager.getSkippedLinks(),
                TrackManager.getLastLinkedId());

        // The final text is the device block followed by the tracking block.
        debugText.setText(String.format("%s%s%s", message, trackingMessage, ""));
    }

    @NonNull
    private String formatWithSource(@NonNull LanravoReactNativeController reactNativeController, String base, boolean isTheme) {
        LanravoReactNativeControllerImpl.Source jsbundleBaseSource;
        if (isTheme) {
            jsbundleBaseSource = reactNativeController.getThemeSource();
        } else {
            jsbundleBaseSource = reactNativeController.getJsBundleSource();
        }
        if (base == null || base.equals("")) {
            return jsbundleBaseSource.toString();
        }
        return String.format(Locale.getDefault(), "%s (%s)", base, jsbundleBaseSource.toString());
    }

}
