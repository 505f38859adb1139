package com.elronex.mhfu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Looks for a newer release of the app and installs it through PackageInstaller. */
final class Updater {
    /** The project's latest release: JSON with tag_name ("v0.4.8") and assets[] (name,
     *  browser_download_url). */
    private static final String FEED = "https://recomp.example/project/releases/latest";

    private Updater() {}

    /** Gets the message to show, or null when there is nothing to say; runs on the UI thread. */
    interface Done { void run(String message); }

    /** The installed version name. */
    static String currentVersion(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return BuildConfig.VERSION_NAME;
        }
    }

    /** Compares dotted versions number by number: negative, 0 or positive as a is older,
     *  the same or newer than b. A missing number counts as 0, so "1.2" equals "1.2.0". */
    static int compare(String a, String b) {
        String[] x = a.replaceAll("^[^0-9]+", "").split("[^0-9]+");
        String[] y = b.replaceAll("^[^0-9]+", "").split("[^0-9]+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q)
                return p < q ? -1 : 1;
        }
        return 0;
    }

    /** The body of an http() reply when its status is 200; otherwise throws with the reason. */
    private static byte[] body(byte[] reply) throws Exception {
        int status = (reply[0] & 0xff) << 24 | (reply[1] & 0xff) << 16
                | (reply[2] & 0xff) << 8 | (reply[3] & 0xff);
        if (status == 0)
            throw new Exception("no connection");
        if (status != 200)
            throw new Exception("the server answered " + status);
        byte[] body = new byte[reply.length - 4];
        System.arraycopy(reply, 4, body, 0, body.length);
        return body;
    }

    /** Asks the release feed off the UI thread; a newer release is offered in a dialog.
     *  When quiet, done gets null unless something newer was offered or the check failed. */
    static void check(Activity act, boolean quiet, Done done) {
        new Thread(() -> {
            String message = null;
            String version = null;
            String apk = null;
            String current = currentVersion(act);
            try {
                JSONObject release = new JSONObject(new String(
                        body(MhfuActivity.http(FEED, null, null)), StandardCharsets.UTF_8));
                String latest = release.getString("tag_name").replaceAll("^[^0-9]+", "");
                JSONArray assets = release.optJSONArray("assets");
                for (int i = 0; assets != null && i < assets.length() && apk == null; i++) {
                    JSONObject asset = assets.getJSONObject(i);
                    if (asset.optString("name").toLowerCase().endsWith(".apk"))
                        apk = asset.optString("browser_download_url", null);
                }
                if (compare(latest, current) <= 0)
                    message = quiet ? null : "You have the newest version (" + current + ").";
                else if (apk == null)
                    message = "Version " + latest + " is out, but it has no .apk to install.";
                else
                    version = latest;
            } catch (Exception e) {
                message = "Could not check for updates: " + e.getMessage();
            }
            final String newer = version, url = apk, msg = message;
            act.runOnUiThread(() -> {
                if (newer == null) {
                    done.run(msg);
                    return;
                }
                new AlertDialog.Builder(act, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                        .setTitle("Update")
                        .setMessage("Version " + newer + " is out (this is " + current
                                + "). Download and install it?")
                        .setPositiveButton("Download", (d, w) -> download(act, newer, url, done))
                        .setNegativeButton("Later", (d, w) -> done.run(null))
                        .show();
            });
        }).start();
    }

    /** Downloads the .apk and hands it to PackageInstaller; its status comes back to act. */
    private static void download(Activity act, String version, String url, Done done) {
        AlertDialog wait = new AlertDialog.Builder(act,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Update")
                .setMessage("Downloading version " + version + "...")
                .setCancelable(false)
                .show();
        new Thread(() -> {
            String message = null;
            try {
                install(act, body(MhfuActivity.http(url, null, null)));
            } catch (Exception e) {
                message = "The download failed: " + e.getMessage();
            }
            final String msg = message;
            act.runOnUiThread(() -> {
                wait.dismiss();
                done.run(msg);
            });
        }).start();
    }

    private static void install(Activity act, byte[] apk) throws Exception {
        PackageInstaller installer = act.getPackageManager().getPackageInstaller();
        int id = installer.createSession(new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        try (PackageInstaller.Session session = installer.openSession(id)) {
            try (OutputStream out = session.openWrite("update.apk", 0, apk.length)) {
                out.write(apk);
            }
            // The installer's answer comes back to the asking activity (onNewIntent, or
            // onCreate for the setup screen), which hands it to installStatus.
            Intent back = new Intent(act, act.getClass());
            session.commit(PendingIntent.getActivity(act, id, back,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE)
                    .getIntentSender());
        }
    }

    /** Handles the installer's answer; false for any other intent. */
    static boolean installStatus(Context ctx, Intent intent) {
        if (intent == null || !intent.hasExtra(PackageInstaller.EXTRA_STATUS))
            return false;
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The system's confirmation screen, which the user has to accept.
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null)
                ctx.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (status != PackageInstaller.STATUS_SUCCESS) {
            String why = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            Toast.makeText(ctx, "The update was not installed"
                    + (why != null ? ": " + why : "."), Toast.LENGTH_LONG).show();
        }
        return true;
    }
}
