/*
 * Takes a deep-link or notification intent, decides whether to hand it to DeepLinkUtil now, park
 * it there for later, or drop it, and then always finishes. It builds its own Dagger subcomponent
 * from the app component before super.onCreate, so the injected DeepLinkUtil is set by the time
 * the checks run. While a match is in progress, the link is dropped if HomeActivity is absent or
 * the project is Unity. An EXTRA_DEEP_LINK intent only stores its host. An intent with data or the
 * local-notification flag is processed at once when HomeActivity exists; otherwise it is stored
 * and the app is relaunched.
 */
package com.lanravo.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.lanravo.Lanravo;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.deeplink.DeepLinkUtil;

import dagger.BindsInstance;
import dagger.Module;
import dagger.Subcomponent;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Inject;
import javax.inject.Scope;

public class DeepLinkDispatcherActivity extends PassThroughActivity implements LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, DeepLinkDispatcherActivity> {
    /**
     * Matched as a substring of the intent's data string, so a link such as "...?skipFTUE=true" is
     * processed even before the tutorial has been seen.
     */
    private static final String SKZ_DEEP_LINK_SKIP_FTUE = "skipFTUE";
    /**
     * The value under this key is parsed as a URI and only its host is kept.
     */
    public static final String EXTRA_DEEP_LINK = ".lanravo_deep_link";

    /**
     * Scope annotation placed on Component, so any binding with this scope has one instance per
     * built component.
     */
    @Scope
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @interface DeepLinkDispatcherActivityScope { }
    @DeepLinkDispatcherActivityScope
    @Subcomponent(modules = { ActivityModule.class })
    public interface Component {

        // Fills this activity's @Inject fields, here mDeepLinkUtil.
        void inject(DeepLinkDispatcherActivity activity);

        @Subcomponent.Builder
        interface Builder {

            Builder activityModule(ActivityModule module);

            /**
             * Makes the activity itself injectable inside the subcomponent without a module
             * providing it.
             */
            @BindsInstance
            Builder deepLinkActivity(DeepLinkDispatcherActivity activity);

            Component build();
        }
    }

    /**
     * Declares no bindings; inject still passes a new instance to the builder.
     */
    @Module
    public class ActivityModule {
    }

    /**
     * Built and kept in inject for the life of this activity.
     */
    private Component mDeepLinkDispatcherActivityComponent;
    private LanravoUserPreferences mPrefs;
    private LanravoPreferences preferences;

    /**
     * Receives pendingDeepLinkHost or pendingDeepLinkIntent when the link cannot be handled right
     * away.
     */
    @Inject
    @NonNull
    DeepLinkUtil mDeepLinkUtil;

    @Override
    public void inject(LanravoApplicationDelegate.AppComponent component, DeepLinkDispatcherActivity activity) {
        mDeepLinkDispatcherActivityComponent = component.deepLinkActivityBuilder()
            .deepLinkActivity(activity)
            .activityModule(new ActivityModule())
            .build();
        mDeepLinkDispatcherActivityComponent.inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Dagger is set up and injection done before super.onCreate, so mDeepLinkUtil is ready for
        // the rest of this method.
        LanravoApplicationDelegate.initDagger(this);
        inject(LanravoApplicationDelegate.getComponent(), this);
        super.onCreate(savedInstanceState);
        mPrefs = LanravoUserPreferences.instance(this);
        preferences = LanravoPreferences.instance(this);

        try {
            Intent intent = getIntent();
            ContraUtils.log(this.getClass().getSimpleName(), "d", "Is Match In Progress?: " + Lanravo.isMatchInProgress());

            // Without a HomeActivity, a running match drops the link; the finally block still
            // closes this activity.
            if (HomeActivity.getHomeActivity() == null && Lanravo.isMatchInProgress()) {
                ContraUtils.log(this.getClass().getSimpleName(), "d",
                    "Home Activity is null and Lanravo Match is in Progress");
                return;
            }

            ContraUtils.log(this.getClass().getSimpleName(), "d", "Unity project?: " + preferences.isUnity());

            // In a Unity project, a running match drops the link even when HomeActivity exists.
            if (preferences.isUnity() && Lanravo.isMatchInProgress()) {
                ContraUtils.log(this.getClass().getSimpleName(), "d",
                    "isUnity and Lanravo Match is in Progress");
                return;
            }

            if (intent != null && intent.hasExtra(EXTRA_DEEP_LINK)) {
                // Before the tutorial has been seen, this extra is ignored entirely.
                if (mPrefs.hasSeenMatchStreamTutorial()) {
                    String deepLinkHost;
                    try {
                        Bundle bundle = intent.getExtras();
                        deepLinkHost = Uri.parse(bundle.getString(EXTRA_DEEP_LINK))
                            .getHost();
                        mDeepLinkUtil.pendingDeepLinkHost = deepLinkHost;
                    } catch (Exception e) {
                        // A missing or unparsable extra is only logged; no host is stored.
                        Log.e("Deep links", "Invalid Intent", e);
                    }
                }
            } else if (intent != null && (intent.getData() != null || intent.getBooleanExtra("LANRAVO_LOCAL_NOTIFICATION", false))) {
                if (HomeActivity.getHomeActivity() != null) {
                    // During the first-run flow, only links carrying skipFTUE get through; all
                    // others are dropped.
                    if (!mPrefs.hasSeenMatchStreamTutorial()) {
                        ContraUtils.log(this.getClass().getSimpleName(), "d",
                            "Home Activity is not null and user has not yet seen match stream tutorial");
                        if (intent.getDataString().contains(SKZ_DEEP_LINK_SKIP_FTUE)) {
                            mDeepLinkUtil.processDeepLinkIntent(intent);
                        }
                        return;
                    }

                    ContraUtils.log(this.getClass().getSimpleName(), "d",
                        "Deep Link Helper process deep link intent");
                    mDeepLinkUtil.processDeepLinkIntent(intent);
                } else {
                    // The intent is kept only when a user is stored; the app is launched either
                    // way.
                    if (mPrefs.getUser() != null) {
                        ContraUtils.log(this.getClass().getSimpleName(), "d",
                            "Home Activity is null. Store pending deep link intent");
                        mDeepLinkUtil.pendingDeepLinkIntent = intent;
                    }

                    ContraUtils.log(this.getClass().getSimpleName(), "d",
                        "Home Activity is null. Launch Lanravo");
                    // This goes through PassThroughActivity.startActivity, which copies this
                    // intent's extras onto the launch intent and starts it for a result.
                    startActivity(
                        getPackageManager().getLaunchIntentForPackage(
                            getApplicationContext().getPackageName()));
                }
            }
        } catch (Exception e) {
            Log.e("Deep links", "Invalid Intent", e);
        } finally {
            // Runs on every path, including the early returns and exceptions, so this activity
            // never stays on screen.
            finish();
        }
    }
}
