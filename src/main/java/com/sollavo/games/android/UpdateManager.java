/*
 * Fetches a JSON update description from the update_url resource and compares its versionCode with
 * the installed one. If the server's version is newer, it asks the user, downloads the APK to
 * external storage and starts the package installer through a FileProvider URI. Call
 * requestPermission first: with storage write permission it goes straight to checkUpdate,
 * otherwise the check waits for the permission answer. Network reads run in AsyncTask background
 * threads through fetch, while dialogs and the install intent run in onPostExecute on the main
 * thread. Each failure is logged and quietly ends the flow.
 */
package com.sollavo.games.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Checks the update server for a newer version, downloads its APK and hands it to the installer
 */
public class UpdateManager {

    /**
     * Request code sent with the permission request, so the result callback can tell this answer
     * from others.
     */
    private static final int REQUEST_WRITE_STORAGE = 1;
    private final Activity mActivity;

    public UpdateManager(Activity activity) {
        mActivity = activity;
    }

    // The answer reaches MainActivity.onRequestPermissionsResult
    public void requestPermission() {
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            checkUpdate();
        } else {
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
        }
    }

    public void checkUpdate() {
        new CheckUpdateTask().execute(mActivity.getString(R.string.update_url));
    }

    // Reads all bytes at an address; SplashScreen fetches the banner with it too
    static byte[] fetch(String address) throws IOException {
        // Reads in 8 KB chunks until read returns -1, then returns the whole body from memory, so
        // the size is bounded only by the heap. The stream is closed by try-with-resources, and an
        // IOException goes to the caller.
        try (InputStream in = new URL(address).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private class CheckUpdateTask extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... strings) {
            try {
                // The body is decoded as UTF-8. Any network or JSON error is caught below and
                // turned into null.
                return new JSONObject(new String(fetch(strings[0]), "UTF-8"));
            } catch (Exception e) {
                Log.w("UpdateManager", "update description not read from " + strings[0], e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject update) {
            // A null here means the fetch or the parse failed, so no dialog is shown.
            if (update == null) {
                return;
            }
            try {
                // Installed versionCode; the comparison below widens the int to long. With
                // versionCode 2 from the server against 1 installed, the dialog is offered; with 1
                // against 1, it is only logged.
                long localCode = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionCode;
                // getInt and getString throw if a key is missing or of the wrong type; the catch
                // below logs that and offers nothing.
                int newestCode = update.getInt("versionCode");
                Log.i("UpdateManager", "newest version " + newestCode + ", local version " + localCode);
                if (newestCode > localCode) {
                    showUpdateDialog(update.getString("apkUrl"));
                }
            } catch (Exception e) {
                Log.w("UpdateManager", "update description unreadable", e);
            }
        }
    }

    private void showUpdateDialog(final String apkUrl) {
        new AlertDialog.Builder(mActivity)
                .setTitle("Update")
                .setMessage("A new version is available. Update now?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The download starts only on Yes; No just dismisses the dialog.
                        new DownloadTask().execute(apkUrl);
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }

    private class DownloadTask extends AsyncTask<String, Void, File> {

        @Override
        protected File doInBackground(String... strings) {
            // Fixed name at the root of external storage, so each download overwrites the last
            // one; writing here needs the permission asked for in requestPermission.
            File apk = new File(Environment.getExternalStorageDirectory(), "update.apk");
            try (FileOutputStream out = new FileOutputStream(apk)) {
                // The whole APK is held in memory before it is written.
                out.write(fetch(strings[0]));
                return apk;
            } catch (IOException e) {
                Log.w("UpdateManager", "update not downloaded from " + strings[0], e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(File apk) {
            if (apk == null) {
                return;
            }
            Uri uri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileprovider", apk);
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(uri, "application/vnd.android.package-archive");
            // Without this grant the installer could not read the content URI.
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mActivity.startActivity(install);
        }
    }
}
