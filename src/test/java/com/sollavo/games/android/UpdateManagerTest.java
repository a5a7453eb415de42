/*
 * Robolectric tests of the update flow. A CdnStandIn local server answers both the update
 * description and the APK, async tasks run inline, and each test gives the permission answer by
 * hand. They check the offer, the download into external storage and the install intent, and also
 * cases where no offer appears.
 */
package com.sollavo.games.android;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The update check that MainActivity starts, answered by a local stand-in for the update server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

    /**
     * A short byte array that the test compares byte for byte with the saved file.
     */
    private static final byte[] APK = {'P', 'K', 3, 4, 1, 2, 3};

    @Before
    public void runTasksAtOnce() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Serves a description with the given versionCode and an apkUrl on the same server; the proxy
     * setting sends that host to the local server. With 2 against installed version 1, the update
     * is offered.
     */
    private static CdnStandIn updateServer(int newestVersion) throws Exception {
        return new CdnStandIn().serve("/app/update.json", ("{\"versionCode\": " + newestVersion
                + ", \"apkUrl\": \"http://cdn.gamesite.example/app/bello-2.apk\"}").getBytes()).serve("/app/bello-2.apk", APK);
    }

    /** Starts MainActivity and answers its storage permission request. */
    private static MainActivity startAndAnswer(boolean granted) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Setup asks for storage write permission; the test reads back that request to answer it.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        if (granted) {
            // Granted before the result is delivered, so a later permission check agrees with the
            // answer.
            shadowOf(main.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        }
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Runs the posted work: the toast, the inline update check and its dialog.
        shadowOf(Looper.getMainLooper()).idle();
        // Drops intents started so far, so the install intent is the next one seen.
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        MainActivity main;
        try (CdnStandIn server = updateServer(2)) {
            main = startAndAnswer(true);
            assertEquals("The app was allowed to upgrade!", ShadowToast.getTextOfLatestToast());
            // Yes starts the download; idle delivers its onPostExecute, which starts the
            // installer.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.sollavo.games.android.fileprovider/external_files/update.apk", install.getDataString());
        // Checks the read-grant bit, which the installer needs to open the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(APK, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "update.apk").toPath()));
    }

    @Test
    public void noOfferForTheSameVersionOrAnUnreachableServer() throws Exception {
        try (CdnStandIn server = updateServer(1)) {
            startAndAnswer(true);
        }
        // The first UpdateManager log line shows equal codes, so newestCode > localCode fails and
        // nothing is offered.
        assertEquals("newest version 1, local version 1", ShadowLog.getLogsForTag("UpdateManager").get(0).msg);
        // already granted: the check starts without asking
        try (CdnStandIn unreachable = new CdnStandIn()) {
            // No path is registered, so the update request gets a 404 and fetch fails; the task
            // returns null and shows no dialog.
            Robolectric.buildActivity(MainActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void refusedPermissionExplainsWhyThereIsNoUpdate() {
        startAndAnswer(false);
        // A refusal only shows this toast and never runs the check, so no dialog appears.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The app was not allowed to write to your storage."));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
