/*
 * Tests the OTA file refresh. refresh asks the asset manager to force-update a file from the
 * server's /ota path, takes the service intent that call started, and runs
 * FileUpdate.UpdateService on it by hand. It then waits until the callback has added a result code
 * to results. The tests check the sequence of codes, the file stored under the no-backup
 * directory, and the stored ETags.
 */
package com.lanravo.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.util.AtomicFile;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.api.ApiTestSupport;
import com.lanravo.stub.server.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** OTA refreshes through LanravoAssetManager and FileUpdate's service, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FileUpdateTest {
    private GameServer server;
    private Activity activity;
    /**
     * Result codes in arrival order across every refresh in a test, for example [200, 304].
     */
    private final List<Integer> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = GameServer.start(0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ApiTestSupport.setUp(activity, server.url());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void refresh(String file, OtaPackageType type) throws InterruptedException {
        // The size is taken beforehand so the wait ends on this call's result, not on an earlier
        // one.
        int before = results.size();
        LanravoApplicationDelegate.getAssetManager().forceUpdateLocalFile(1, server.url() + "/ota/" + file,
                "ota/" + type.name(), (code, result) -> results.add(result), false, type);
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        // Robolectric records started services without running them, so the service is built from
        // the recorded intent and given one start command.
        Robolectric.buildService(FileUpdate.UpdateService.class, intent).create().startCommand(0, 1);
        ApiTestSupport.await(() -> results.size() > before);
    }

    @Test
    public void anUnchangedThemeIsAnswered304WithItsStoredETag() throws Exception {
        // The second request for an unchanged file is answered 304 through the stored ETag, and
        // the first download's content is still readable.
        refresh("theme/theme.json", OtaPackageType.Theme);
        refresh("theme/theme.json", OtaPackageType.Theme);

        assertEquals("[200, 304]", results.toString());
        assertTrue(LanravoApplicationDelegate.getAssetManager().getLocalFileDataString("ota/Theme")
                .contains("viewPrimaryColor"));
    }

    @Test
    public void aChangedThemeIsCommittedOverTheStoredOne() throws Exception {
        refresh("theme/theme.json", OtaPackageType.Theme);
        // Changing the file on the server makes the second fetch a 200. The new body replaces the
        // stored file, which is read back through AtomicFile.
        server.putOtaFile("theme/theme.json", "{\"version\":\"2\"}");
        refresh("theme/theme.json", OtaPackageType.Theme);

        assertEquals("[200, 200]", results.toString());
        assertEquals("{\"version\":\"2\"}",
                new String(new AtomicFile(new File(activity.getNoBackupFilesDir(), "ota/Theme")).readFully(), "UTF-8"));
    }

    @Test
    public void anUnsignedBundleIsRefusedAndItsETagDropped() throws Exception {
        // A bundle served without a signature is answered -1. Nothing is written under
        // ota/JsBundle, and no ETag is kept for it.
        refresh("bundle/index.android.bundle", OtaPackageType.JsBundle);

        assertEquals("[-1]", results.toString());
        assertFalse(new File(activity.getNoBackupFilesDir(), "ota/JsBundle").exists());
        assertTrue(LanravoPreferences.instance().getETags().isEmpty());
    }
}
