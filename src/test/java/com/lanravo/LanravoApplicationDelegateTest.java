package com.lanravo;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.lanravo.storage.LanravoPreferences;
import com.lanravo.util.PermissionUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LanravoApplicationDelegateTest {

    private Activity activity;

    @Before
    public void setUp() {
        TestStatics.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void currentActivityGetsThePresentationOrientationBackUntilUnregistered() {
        LanravoApplicationDelegate.initDagger(activity);
        LanravoPreferences.instance(activity).setCurrentPresentationOrientation("landscape");

        LanravoApplicationDelegate.getDeviceUtils().sendPreviousOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

        LanravoApplicationDelegate.unregisterDaggerActivity(activity);
        LanravoPreferences.instance(activity).setCurrentPresentationOrientation(null);
        LanravoApplicationDelegate.getDeviceUtils().sendPreviousOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void permissionAnswerReachesEveryWaitingObserverOnce() {
        LanravoApplicationDelegate.initDagger(activity);
        PermissionUtils permissions = LanravoApplicationDelegate.getPermissionUtils();
        List<String> answers = new ArrayList<>();
        String camera = Manifest.permission.CAMERA;

        permissions.requestPermission(camera, (p, granted) -> answers.add("a:" + granted));
        permissions.requestPermission(camera, (p, granted) -> answers.add("b:" + granted));
        permissions.onRequestPermissionsResult(150, new String[]{camera}, new int[]{PackageManager.PERMISSION_DENIED});
        permissions.onRequestPermissionsResult(150, new String[]{camera}, new int[]{PackageManager.PERMISSION_GRANTED});

        assertEquals("[a:false, b:false]", answers.toString());
    }
}
