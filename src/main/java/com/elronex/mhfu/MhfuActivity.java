/*
 * Runs the game as an SDL activity that loads a native library chosen by Region, and adds Android
 * menus for the save folder, RetroAchievements sign-in, multiplayer rooms, updates, texture packs,
 * the crash log and an About box. onCreate prepares the disc and exports the stored achievement
 * login as environment variables before super.onCreate, then holds a multicast lock and starts a
 * HandlerThread that calls SaveSync.push every 4 seconds. onPause adds an extra push, and
 * onDestroy does a last push, stops the thread and releases the lock. The public menu methods post
 * their UI work to the UI thread. Blocking work goes through busy, which runs it on a new thread
 * and hands its error string, null meaning success, back to the UI thread.
 */
package com.elronex.mhfu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.support.Main;

import io.avm.r7.s;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;

import org.libsdl.app.SDLActivity;

public class MhfuActivity extends SDLActivity {
    /**
     * Returns exactly one name, the library for the current Region. SDLActivity loads what this
     * lists, so the region decides which native game is run.
     */
    @Override protected String[] getLibraries() { return new String[]{ Region.get(this).library() }; }

    // The SharedPreferences file the RetroAchievements sign-in lives in.
    private SharedPreferences ra() {
        // The keys "user" and "token" are written only by signIn and read by onCreate and
        // openAchievements. Sign out clears the whole file.
        return getSharedPreferences("retroachievements", MODE_PRIVATE);
    }

    // A multicast lock so the multiplayer rooms on the local network can be
    // heard. It is held while the app is alive and released when it closes.
    private WifiManager.MulticastLock multicast;

    // Set once the quiet update check of this process has run.
    private static boolean checked;

    // Background thread that mirrors the save files every few seconds.
    private Handler saves;
    /**
     * savesThread owns the looper behind saves, so every push posted to saves runs in order on one
     * thread and never overlaps another.
     */
    private HandlerThread savesThread;
    private Runnable tickSaves;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Main.Start(this);
        s.g(this);
        // Open the game disc; a failure is only logged here.
        {
            // Runs before super.onCreate, so the disc is already open before SDL loads and starts
            // the native library.
            String discError = SetupActivity.openDisc(this);
            if (discError != null) Log.w("mhfu", "disc: " + discError);
        }
        // RetroAchievements: export the saved login to the native side so the
        // client starts already signed in.
        String achUser = ra().getString("user", "");
        String achToken = ra().getString("token", "");
        try {
            // Both values must be non-empty, so a stored user with no token exports nothing. The
            // values must be in the environment before super.onCreate starts the native side;
            // setenv failures are swallowed and the game then starts signed out.
            if (!achUser.isEmpty() && !achToken.isEmpty()) {
                android.system.Os.setenv("MHFU_RA_USER", achUser, true);
                android.system.Os.setenv("MHFU_RA_TOKEN", achToken, true);
            }
        } catch (Exception ignored) { }
        super.onCreate(savedInstanceState);
        try {
            // Any failure here leaves multicast null, which onDestroy checks before releasing.
            WifiManager wifi = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
            multicast = wifi.createMulticastLock("mhfu-rooms");
            // Without reference counting, the single release in onDestroy frees the lock however
            // many times it was acquired.
            multicast.setReferenceCounted(false);
            multicast.acquire();
        } catch (Exception ignored) { }

        // Once per process, quietly check for a new version.
        if (!checked) {
            // The flag is set before the check starts, so a recreated activity in the same process
            // never runs a second check. The callback drops the message because this check is the
            // quiet one.
            checked = true;
            Updater.check(this, true, message -> { });
        }

        // Mirror the save files every 4 seconds, off the UI thread.
        savesThread = new HandlerThread("saves");
        savesThread.start();
        saves = new Handler(savesThread.getLooper());
        // The runnable posts itself again only after its push returns, so the gap is 4 seconds
        // plus the push time. For example, with 1-second pushes they start at 4 s, 9 s and 14 s.
        // The null check stops the chain once saves is cleared.
        tickSaves = new Runnable() {
            @Override public void run() {
                SaveSync.push(MhfuActivity.this);
                if (saves != null) saves.postDelayed(this, 4000L);
            }
        };
        saves.postDelayed(tickSaves, 4000L);
    }

    @Override
    protected void onPause() {
        // The extra push is posted instead of run here. It then queues behind any timed push on
        // the same thread, and onPause does not wait for file copying.
        super.onPause();
        // Mirror the save files right when it leaves the foreground.
        if (saves != null) saves.post(() -> SaveSync.push(MhfuActivity.this));
    }

    /** Shows where the saves go, and lets the user choose that place or
        load the saves back from it. */
    public void chooseSaveFolder() {
        // describe returns null until a folder has been chosen. In that case the neutral button
        // gets a null label and listener, so "Load from folder" is left out. The picked tree comes
        // back in onActivityResult under PICK_SAVES.
        runOnUiThread(() -> {
            String current = SaveSync.describe(this);
            dialog("Save folder").setMessage(
                (current == null
                    ? "Your saves are only in the app, so Clear data or a reinstall would remove them."
                    : "Your saves are copied to " + current + " as you play.")
                + "\n\nChoose a folder you can see (for example Documents/MHFU, "
                + "\"Use this folder\") and they are kept there too, the way "
                + "PPSSPP keeps its memory stick.")
                .setPositiveButton(current == null ? "Choose folder" : "Change folder",
                    (d, w) -> startActivityForResult(
                        new Intent(
                            Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_SAVES))
                .setNeutralButton(current == null ? null : "Load from folder",
                    current == null ? null : (d, w) -> loadSavesFromFolder())
                .setNegativeButton("Close", null)
                .show();
        });
    }

    /**
     * Must differ from PICK_TEXTURES, because onActivityResult tells the two pickers apart only by
     * this code.
     */
    private static final int PICK_SAVES = 31;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick that carries a Uri is acted on. A cancelled picker or empty data
        // falls through both branches and does nothing.
        if (requestCode == PICK_TEXTURES && resultCode == RESULT_OK && data != null
            && data.getData() != null) {
            TexturePack.install(this, data.getData());
            return;
        }
        if (requestCode == PICK_SAVES && resultCode == RESULT_OK
            && data != null && data.getData() != null) {
            try {
                // choose throws when the folder cannot be used, and its message is shown in the
                // toast. On success, a push is queued on the saves thread so the new folder fills
                // at once. The toast then goes back to the UI thread: 3 files pushed gives "(3
                // file(s) copied).", and 0 just ends with ".".
                SaveSync.choose(this, data.getData());
                saves.post(() -> {
                    int pushed = SaveSync.push(this);
                    runOnUiThread(() -> toast("Saves now go to " + SaveSync.describe(this)
                        + (pushed > 0 ? " (" + pushed + " file(s) copied)." : ".")));
                });
            } catch (Exception e) {
                toast("That folder cannot be used: " + e.getMessage());
            }
        }
    }

    /**
     * Ignores the size, resizable flag and hint SDL passes. Sensor landscape follows the device
     * between both landscape directions but never turns to portrait.
     */
    @Override
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
        // Always landscape, whatever the game asks for.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    @Override
    protected void onDestroy() {
        // Last chance to mirror the save files, and to stop the timer.
        if (saves != null) {
            // This last push runs on the calling thread, because the saves thread is being
            // stopped. removeCallbacksAndMessages(null) drops every pending tick and any push
            // posted by onPause before quitSafely ends the looper.
            SaveSync.push(this);
            saves.removeCallbacksAndMessages(null);
            savesThread.quitSafely();
        }
        // isHeld is checked because the acquire in onCreate may have failed after the lock was
        // created.
        if (multicast != null && multicast.isHeld()) multicast.release();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Each intent delivered to the running activity is passed to Updater.installStatus.
        Updater.installStatus(this, intent);
    }

    // RetroAchievements ================================================

    // Shows the signed-in account, or a form to sign in.
    public void openAchievements() {
        // The stored "user" decides whether the user counts as signed in. The message prefers the
        // name from the native client, achUser, and falls back to the stored name while that is
        // empty.
        runOnUiThread(() -> {
            SharedPreferences prefs = ra();
            String user = prefs.getString("user", "");
            if (!user.isEmpty()) {
                String who = achUser();
                new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle("RetroAchievements")
                    .setMessage("Signed in as " + (who.isEmpty() ? user : who)
                        + ". Unlocks are sent as you play (softcore).")
                    .setPositiveButton("OK", null)
                    .setNegativeButton("Sign out", (d, w) -> {
                        // Clearing the preferences and calling achLogout together keep the stored
                        // login and the native client in step.
                        ra().edit().clear().apply();
                        achLogout();
                        toast("Signed out of RetroAchievements.");
                    }).show();
                return;
            }
            // Sign-in form. The username is trimmed before signIn and the password is not, so
            // spaces inside a password are kept.
            LinearLayout box = column();
            box.addView(line("Sign in with your retroachievements.org account. "
                + "The password is sent once; only the login token is kept on this phone."));
            EditText userField = field("Username", "", InputType.TYPE_CLASS_TEXT);
            EditText passField = field("Password", "",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            box.addView(userField);
            box.addView(passField);
            new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("RetroAchievements")
                .setView(box)
                .setPositiveButton("Sign in", (d, w) -> signIn(
                    userField.getText().toString().trim(),
                    passField.getText().toString()))
                .setNegativeButton("Cancel", null)
                .show();
        });
    }

    // Logs in with a username and password and keeps only the returned token.
    // The password is never written anywhere; the token lives in this app's
    // private SharedPreferences.
    private void signIn(String user, String pass) {
        // Checked on the UI thread before the busy dialog opens, so an empty field never reaches
        // the network.
        if (user.isEmpty() || pass.isEmpty()) {
            toast("Enter the username and the password.");
            return;
        }
        // The work writes the results here and returns null only after both are set. The After
        // callback reads them only when err is null, after the work has finished.
        final String[] out = new String[2]; // token, user
        busy("Signing in...", () -> {
            try {
                // Both values are URL-encoded so that characters like & or = in a password do not
                // split the form. http never throws; it reports failure through its status prefix.
                byte[] r = http("https://retroachievements.org/dorequest.php",
                    "r=login2&u=" + java.net.URLEncoder.encode(user, "UTF-8")
                        + "&p=" + java.net.URLEncoder.encode(pass, "UTF-8"),
                    "application/x-www-form-urlencoded");
                // A reply of 4 bytes or fewer has a status but no body, as in the four zero bytes
                // of a failed connection. A body that comes with an error status still goes on to
                // the JSON parse.
                if (r.length <= 4) return "No connection to RetroAchievements.";
                // Skips the 4-byte status prefix and reads the rest as UTF-8 JSON. A parse error
                // lands in the catch below.
                org.json.JSONObject reply = new org.json.JSONObject(
                    new String(r, 4, r.length - 4, "UTF-8"));
                // optBoolean gives false when "Success" is missing, and the server's "Error" text
                // is shown if it has one.
                if (!reply.optBoolean("Success"))
                    return reply.optString("Error", "Sign-in failed.");
                out[0] = reply.optString("Token");
                // optString yields an empty Token when the key is missing. The user falls back to
                // the name that was typed.
                out[1] = reply.optString("User", user);
                return null;
            } catch (Exception e) {
                return "Sign-in failed: " + e.getMessage();
            }
        }, err -> {
            if (err != null) {
                new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle("RetroAchievements").setMessage(err)
                    .setPositiveButton("OK", null).show();
                return;
            }
            // The token is stored and passed to achLogin only on success. The environment
            // variables are read only at startup, so the running client is told directly.
            ra().edit()
                .putString("user", out[1]).putString("token", out[0]).apply();
            achLogin(out[1], out[0]);
            toast("Signed in as " + out[1] + ".");
        });
    }

    // ------------------------------------------------------------------
    // Plain HTTP GET, or POST when a form is given. Returns the status
    // (4 bytes big-endian, 0 on failure) followed by the body.
    public static byte[] http(String url, String form, String contentType) {
        int status = 0;
        byte[] body = new byte[0];
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            // 10 seconds to connect and 30 seconds to read. A timeout is an exception, so it ends
            // in status 0.
            c.setConnectTimeout(10000);
            c.setReadTimeout(30000);
            c.setRequestProperty("User-Agent", "FreedomUniteRecomp/0.1 (Android)");
            // A null form makes this a GET; any form, even an empty one, makes it a POST with that
            // body in UTF-8.
            if (form != null) {
                c.setDoOutput(true);
                c.setRequestMethod("POST");
                c.setRequestProperty("Content-Type",
                    contentType != null ? contentType : "application/x-www-form-urlencoded");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(form.getBytes("UTF-8"));
                }
            }
            status = c.getResponseCode();
            // Statuses of 400 and up come through the error stream, which may be null; the body
            // then stays empty.
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            if (in != null) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                // read returns -1 at the end and at least one byte otherwise, so the loop copies
                // the whole stream in 16 KiB chunks.
                byte[] chunk = new byte[16384];
                int read;
                try (InputStream stream = in) {
                    while ((read = stream.read(chunk)) > 0) buffer.write(chunk, 0, read);
                }
                body = buffer.toByteArray();
            }
        } catch (Exception ignored) {
            status = 0;
        } finally {
            if (c != null) c.disconnect();
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        // write(int) keeps only the low 8 bits, so these four calls give the status big-endian.
        // For example, 200 becomes 00 00 00 C8 and 404 becomes 00 00 01 94.
        reply.write(status >>> 24);
        reply.write(status >>> 16);
        reply.write(status >>> 8);
        reply.write(status);
        reply.write(body, 0, body.length);
        return reply.toByteArray();
    }

    /** The little helpers for the dialogs ==================== */

    private AlertDialog.Builder dialog(String title) {
        return new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(title);
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    private LinearLayout column() {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        // setPadding takes raw pixels, not dp, so the margins look smaller on denser screens.
        l.setPadding(60, 24, 60, 8);
        return l;
    }

    private TextView line(String text) {
        TextView t = new TextView(this);
        t.setText(text);
        // setTextSize with a plain number is in sp, so the text follows the user's font scale.
        t.setTextSize(15);
        t.setPadding(0, 12, 0, 4);
        return t;
    }

    private EditText field(String hint, String value, int inputType) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setText(value);
        e.setSingleLine(true);
        e.setInputType(inputType);
        return e;
    }

    private EditText passcodeField() {
        // The filter caps input at 4 characters but allows fewer, so 1 to 3 digits can still
        // arrive. askCreate rejects those; askCode and askPasscode pass them on.
        EditText e = field("Passcode (4 digits, or empty)", "",
            InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        e.setFilters(new InputFilter[]{
            new InputFilter.LengthFilter(4) });
        return e;
    }

    /**
     * Work runs on a background thread and returns an error message, or null on success. The
     * implementations here catch their own failures and return them as text, as signIn does.
     */
    interface Work { String run(); }
    interface After { void run(String err); }

    /** Runs the work off the UI thread behind a small dialog, then the caller
        handles the result on the UI thread (null = success). */
    private void busy(String text, Work work, After after) {
        // The wait dialog is not cancelable, so it stays until the work returns. Its title is
        // "Multiplayer" for every caller, sign-in included.
        AlertDialog wait = new AlertDialog.Builder(this,
            android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("Multiplayer").setMessage(text).setCancelable(false).show();
        new Thread(() -> {
            String err = work.run();
            runOnUiThread(() -> {
                wait.dismiss();
                after.run(err);
            });
        }).start();
    }

    // Opening and joining a room both return an error message (null = success).
    static native String lobbyCreate(String passcode, boolean internet);
    static native String lobbyJoin(String code, String passcode);

    /**
     * Must differ from PICK_SAVES. The picked Uri goes to TexturePack.install in onActivityResult.
     */
    private static final int PICK_TEXTURES = 32;

    /** Offers to install a texture pack; the pick comes back in onActivityResult. */
    public void installTexturePack() {
        TexturePack.offer(this, PICK_TEXTURES);
    }

    /** Unlike the silent check at launch, this one reports its result. */
    public void checkUpdates() {
        // false makes the check report its outcome. A null message shows no toast, so only the
        // "Checking" toast appears.
        runOnUiThread(() -> {
            Toast.makeText(this, "Checking for updates...", Toast.LENGTH_SHORT).show();
            Updater.check(this, false, message -> {
                if (message != null) toast(message);
            });
        });
    }

    /** The "About" dialog. */
    public void openAbout() {
        // The version comes from Updater and the game title and id from Region. If no app can open
        // the link, the exception is swallowed and the dialog just closes.
        runOnUiThread(() -> new AlertDialog.Builder(MhfuActivity.this,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(getString(R.string.app_name))
            .setIcon(R.mipmap.ic_launcher)
            .setMessage("Version " + Updater.currentVersion(this) + "\n\n"
                + "A native port of " + Region.get(this).title + " (PSP, " + Region.get(this).gameId + "), "
                + "statically recompiled.\n\n"
                + "Maintained by Alex Example.\n"
                + "recomp.example/project\n\n"
                + "Free software under the GNU GPL v3. Built on psprecomp "
                + "(Sam Example), SDL3, FFmpeg (LGPL), rcheevos, stb, Basis "
                + "Universal and libkirk (GPL v3, from PPSSPP).\n"
                + "Touch button icons by Robin Example and Kim Example, game-icons.net "
                + "(CC BY 3.0).\n\n"
                + "Not affiliated with or endorsed by Capcom. Monster Hunter is "
                + "a trademark of Capcom. Play with your own copy of the game: "
                + "no game files come with this app.")
            .setPositiveButton("OK", null)
            .setNeutralButton("GitHub", (d, w) -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                        android.net.Uri.parse("https://recomp.example/project")));
                } catch (Exception ignored) { }
            })
            .show());
    }

    /** Restarts the game so the setup screen asks for the game files again. */
    public void changeGameFiles() {
        runOnUiThread(() -> new AlertDialog.Builder(this,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("Change game files")
            .setMessage("The game closes and starts again, then asks for the folder "
                + "with your game files (the .iso, the decrypted EBOOT, the PSP fonts). "
                + "Your saves stay as they are.\n\n"
                + "Save your game first: what is not saved is lost.")
            .setPositiveButton("Close and choose", (d, w) -> {
                // commit writes synchronously, unlike apply. restart ends the process with
                // System.exit 200 ms later, so the ASK flag must already be on disk for the next
                // launch to see it.
                getSharedPreferences("setup", MODE_PRIVATE).edit().putBoolean(SetupActivity.ASK, true).commit();
                restart();
            })
            .setNegativeButton("Cancel", null)
            .show());
    }

    /** Offers the log of the last crash to copy. */
    public void copyCrashLog() {
        // The date shown is the crash log file's last-modified time.
        runOnUiThread(() -> CrashLog.offer(this, "Crash log",
            "The log of the last time the game closed because of an error ("
                + DateFormat.getDateTimeInstance().format(
                    new Date(CrashLog.file(this).lastModified()))
                + "). Copy it and paste it into your report.",
            null));
    }

    /** Starts a fresh process through RestartActivity, then ends this one. */
    private void restart() {
        // overridePendingTransition(0, 0) hides the switch animation. The 200 ms delay lets the
        // new activity be launched before finishAffinity closes this task and System.exit ends the
        // process, clearing static state such as checked.
        startActivity(new Intent(this, RestartActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        overridePendingTransition(0, 0);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            finishAffinity();
            System.exit(0);
        }, 200L);
    }

    /** "Load from folder": the saves in the chosen folder replace the ones
        in the app, and the game starts again to read them. */
    private void loadSavesFromFolder() {
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("Load from folder")
            .setMessage("The saves in " + SaveSync.describe(this)
                + " replace the ones in the app, and the game starts again to read them.\n\n"
                + "What you have not saved in the game now is lost, and the app's own saves are overwritten by the folder's.")
            .setPositiveButton("Load and restart", (d, w) -> {
                // Pending timed pushes are dropped first, so the app's old saves are not copied
                // over the folder while it is being read back.
                if (saves != null) saves.removeCallbacksAndMessages(null); // nothing may write while pulling
                new Thread(() -> {
                    // A negative count means the folder could not be read. Zero or more counts as
                    // success and leads to a restart, even when nothing was loaded.
                    int restored = SaveSync.pullAll(this);
                    runOnUiThread(() -> {
                        if (restored < 0) {
                            toast("The save folder could not be read.");
                            return;
                        }
                        toast(restored + " file(s) loaded. Starting again...");
                        restart();
                    });
                }).start();
            })
            .setNegativeButton("Cancel", null)
            .show();
    }

    // Multiplayer ======================================================

    /** The room menu: the name used in rooms, creating, joining or leaving a room. */
    public void openMultiplayer() {
        // The name field starts with the native nick and is capped at 15 characters. Every button
        // saves the name before acting, so a name typed before Create or Join is in place first.
        // An empty lobbyCode is taken to mean no room, and then Close takes the place of Leave
        // room.
        runOnUiThread(() -> {
            LinearLayout box = column();
            box.addView(line(lobbyStatus()));
            box.addView(line("Your name in rooms"));
            EditText nick = field("Hunter", lobbyNick(), InputType.TYPE_CLASS_TEXT);
            nick.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(15) });
            box.addView(nick, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            TextView help = line("Create Server opens a room (over the internet, or on this Wi-Fi or hotspot); "
                + "the others choose Join Server and pick it. "
                + "Then go online in the game as usual (Gathering Hall).");
            help.setTextSize(13);
            box.addView(help);
            boolean noRoom = lobbyCode().isEmpty();
            AlertDialog.Builder builder = dialog("Multiplayer").setView(box)
                .setPositiveButton("Create Server", (d, w) -> {
                    saveNick(nick);
                    askCreate();
                })
                .setNeutralButton("Join Server", (d, w) -> {
                    saveNick(nick);
                    findRooms();
                });
            if (!noRoom) {
                builder.setNegativeButton("Leave room", (d, w) -> {
                    saveNick(nick);
                    lobbyLeave();
                    toast("Left the room.");
                });
            } else {
                builder.setNegativeButton("Close", (d, w) -> saveNick(nick));
            }
            builder.show();
        });
    }

    // Hands a changed, non-empty name to the native side.
    private void saveNick(EditText nick) {
        // An empty or unchanged name makes no native call. Clearing the field therefore keeps the
        // old name.
        String name = nick.getText().toString().trim();
        if (!name.isEmpty() && !name.equals(lobbyNick())) {
            lobbySetNick(name);
        }
    }

    // Opens a room, over the relay when one is available and chosen.
    private void askCreate() {
        // The internet and local choice is shown only when lobbyHasRelay is true. Without a relay
        // the group is never checked, and overInternet stays false.
        LinearLayout box = column();
        boolean relay = lobbyHasRelay();
        RadioGroup where = new RadioGroup(this);
        RadioButton internet = new RadioButton(this);
        RadioButton local = new RadioButton(this);
        internet.setText("Internet: players anywhere");
        local.setText("This network: same Wi-Fi or hotspot");
        internet.setId(View.generateViewId());
        local.setId(View.generateViewId());
        if (relay) {
            where.addView(internet);
            where.addView(local);
            where.check(internet.getId());
            box.addView(where);
        }
        box.addView(line("Anyone may join an open room. With a passcode, only those who know it can."));
        EditText passcodeField = passcodeField();
        box.addView(passcodeField);
        dialog("Create Server").setView(box).setPositiveButton("Create", (d, w) -> {
            String passcode = passcodeField.getText().toString();
            // Empty or exactly 4 digits is accepted. For example, "12" gives the toast and opens
            // no room, and the user has to open Create Server again.
            if (!passcode.isEmpty() && passcode.length() != 4) {
                toast("A passcode is 4 digits, or empty.");
                return;
            }
            boolean overInternet = relay && where.getCheckedRadioButtonId() == internet.getId();
            busy("Opening a room...", () -> lobbyCreate(passcode, overInternet), err -> {
                if (err != null) {
                    dialog("Create Server").setMessage(err).setPositiveButton("OK", null).show();
                    return;
                }
                // The room code is read from the native side only after lobbyCreate has succeeded.
                dialog("Room " + lobbyCode())
                    .setMessage("The room is open"
                        + (passcode.isEmpty() ? "" : " (passcode " + passcode + ")")
                        + ". The others choose Join Server and pick it, or type the code "
                        + lobbyCode() + ".")
                    .setPositiveButton("OK", null).show();
            });
        }).setNegativeButton("Cancel", null).show();
    }

    // Lists the rooms; a locked one asks for its passcode first.
    private void findRooms() {
        // askCode is passed as the way to type a code by hand. A picked locked room asks for its
        // passcode first, and an open room is joined with an empty passcode.
        runOnUiThread(() -> RoomPicker.show(this, this::askCode, (code, locked) -> {
            if (locked) {
                askPasscode(code);
            } else {
                join(code, "");
            }
        }));
    }

    private void askCode() {
        LinearLayout box = column();
        // The caps flag only sets the keyboard to capitals and does not change the text. The code
        // goes to join untrimmed.
        EditText codeField = field("MH-4K7Q", "",
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        EditText passcodeField = passcodeField();
        box.addView(codeField);
        box.addView(passcodeField);
        dialog("Join by code").setView(box)
            .setPositiveButton("Join", (d, w) -> join(codeField.getText().toString(),
                passcodeField.getText().toString()))
            .setNegativeButton("Cancel", null)
            .show();
    }

    private void askPasscode(String code) {
        LinearLayout box = column();
        box.addView(line(code + " has a passcode."));
        EditText passcodeField = passcodeField();
        box.addView(passcodeField);
        dialog("Join " + code).setView(box)
            .setPositiveButton("Join", (d, w) -> join(code, passcodeField.getText().toString()))
            .setNegativeButton("Cancel", null)
            .show();
    }

    /**
     * On success, the code and status are read only after lobbyJoin has returned, so they show the
     * room just joined.
     */
    private void join(String code, String passcode) {
        busy("Joining " + code + "...", () -> lobbyJoin(code, passcode), err -> {
            if (err != null) {
                dialog("Join Server").setMessage(err).setPositiveButton("OK", null).show();
            } else {
                toast("In room " + lobbyCode() + ". " + lobbyStatus());
            }
        });
    }

    // Natives ==========================================================
    static native void achLogin(String user, String token);
    /**
     * openAchievements prefers achUser over the stored name when it is non-empty. lobbyNick
     * pre-fills the name field and is compared with a new name before lobbySetNick is called.
     */
    static native void achLogout();
    static native String achUser();
    static native String lobbyCode();
    static native boolean lobbyHasRelay();
    static native void lobbyLeave();
    static native String[] lobbyList();
    static native String lobbyNick();
    static native void lobbySetNick(String nick);
    static native String lobbyStatus();
}
