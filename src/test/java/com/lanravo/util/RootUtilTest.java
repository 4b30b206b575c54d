package com.lanravo.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.lanravo.R;
import com.lanravo.activity.RootedDeviceDetected;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RootUtilTest {

    @Test
    public void aRootManagerAppMarksTheDeviceRootedAndTheBlockScreenOnlyLeads() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(RootUtil.isDeviceRooted(context));

        PackageInfo superuser = new PackageInfo();
        superuser.packageName = "eu.chainfire.supersu";
        shadowOf(context.getPackageManager()).installPackage(superuser);
        assertTrue(RootUtil.isDeviceRooted(context));

        RootedDeviceDetected screen = Robolectric.buildActivity(RootedDeviceDetected.class).setup().get();
        screen.findViewById(R.id.skz_rooted_device_back).performClick();
        assertTrue(screen.isFinishing());
    }
}
