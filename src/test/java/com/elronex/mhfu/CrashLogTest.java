/*
 * Checks the crash log end to end: the game screen's copy and share dialog, the setup screen's
 * one-time crash notice, how CrashLog.fold shortens repeated lines, how CrashLog.text trims a long
 * log, and which names CrashProvider refuses. Each test writes the log itself through log(), at
 * the path CrashLog.file gives. Dialogs and toasts are read back through the Host helpers after
 * Host.settle().
 */
package com.elronex.mhfu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.elronex.mhfu.host.Host;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {
    /**
     * Writes text as UTF-8 at CrashLog.file(c), making its parent folders first so the write works
     * in a fresh app folder.
     */
    private static void log(Context c, String text) throws Exception {
        File f = CrashLog.file(c);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    @Test
    public void theCrashLogIsCopiedAndSharedAsAZip() throws Exception {
        MhfuActivity game = Robolectric.buildActivity(MhfuActivity.class).setup().get();
        // With no log written yet, copying only reports in a toast that there is none.
        game.copyCrashLog();
        Host.settle();
        assertEquals("No crash log yet.", ShadowToast.getTextOfLatestToast());

        // Four equal "at a" lines: fold keeps two and turns the other two into one marker line, as
        // the clipboard check below shows.
        log(game, "crash\nat a\nat a\nat a\nat a\n");
        game.copyCrashLog();
        Host.settle();
        assertEquals("Crash log", Host.title(Host.dialog()));
        Host.press(Host.dialog(), "Copy");
        ClipboardManager clip = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("crash\nat a\nat a\n    [... the line above, 2 more times ...]\n",
                clip.getPrimaryClip().getItemAt(0).getText().toString());

        game.copyCrashLog();
        Host.settle();
        Host.press(Host.dialog(), "Share .zip");
        // Share .zip starts a chooser; the real send intent is nested in it as EXTRA_INTENT, and
        // the zip's content Uri is in EXTRA_STREAM.
        Intent chooser = shadowOf(game).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.elronex.mhfu.crashlog/", zip.toString().substring(0, 36));
        ContentResolver cr = game.getContentResolver();
        // Querying the Uri gives a row whose first column is the file name, the same as the Uri's
        // last path segment.
        try (Cursor c = cr.query(zip, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(zip.getLastPathSegment(), c.getString(0));
        }
        try (ZipInputStream in = new ZipInputStream(cr.openInputStream(zip))) {
            assertEquals("crash-latest.log", in.getNextEntry().getName());
        }
    }

    @Test
    public void theSetupOffersANewCrashLogOnce() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        log(app, "crash\n");
        // saves_asked is set beforehand and the folder below gets the disc, the EBOOT and the
        // font, so the first dialog the setup screen shows is expected to be the crash notice.
        app.getSharedPreferences("setup", Context.MODE_PRIVATE).edit().putBoolean("saves_asked", true).apply();
        // The game files already in the app folder: the disc, the EBOOT and a font.
        File base = app.getExternalFilesDir(null);
        GameFiles.folder(base);
        new File(base, "root/flash0/font").mkdirs();
        // GameFiles.folder writes the font at the top of base; it is moved under root/flash0/font
        // for this test.
        assertTrue(new File(base, "ltn0.pgf").renameTo(new File(base, "root/flash0/font/ltn0.pgf")));

        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        assertEquals("The game closed because of an error", Host.title(Host.dialog()));
        Host.press(Host.dialog(), "Close");
        assertEquals(MhfuActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        // A second setup screen starts the game with no dialog: the same log is offered only once.
        SetupActivity again = Robolectric.buildActivity(SetupActivity.class).setup().get();
        assertEquals(MhfuActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void foldKeepsTwoCopiesOfARepeatedBlock() {
        // Lines with no repeat stay as they are, and a line seen twice stays twice with no marker.
        assertEquals("a\nb\nc", CrashLog.fold("a\nb\nc"));
        assertEquals("x\nx", CrashLog.fold("x\nx"));
        // The block "a", "b" appears five times: two copies are kept, the marker counts the other
        // 3, and "s" and "e" around it are untouched.
        assertEquals("s\na\nb\na\nb\n    [... the 2 lines above, 3 more times ...]\ne",
                CrashLog.fold("s\na\nb\na\nb\na\nb\na\nb\na\nb\ne"));
    }

    @Test
    public void aLongLogKeepsItsHeadAndTail() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        StringBuilder b = new StringBuilder("head line\n\n");
        for (int i = 0; i < 10000; i++)
            b.append("line ").append(i).append('\n');
        log(app, b.toString());
        String text = CrashLog.text(app);
        assertTrue(text.startsWith("head line\n\n[... the start of the log is left out"));
        assertTrue(text.endsWith("line 9999\n"));
        // The head and the tail make 55000 characters.
        assertEquals(55000 - "head line\n\n".length(), text.substring(text.indexOf("...]\n") + 5).length());
        log(app, "");
        assertNull(CrashLog.text(app));
    }

    @Test
    public void theProviderServesOnlyZipsOfItsFolder() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A hidden file goes in the provider's folder and a plain file "x" in the cache folder.
        File dir = CrashProvider.dir(app);
        dir.mkdirs();
        Files.write(new File(dir, ".hidden").toPath(), new byte[] {1});
        Files.write(new File(app.getCacheDir(), "x").toPath(), new byte[] {1});
        ContentResolver cr = app.getContentResolver();
        // None of these may be served: "..%2Fx" decodes to "../x", a path out of the provider's
        // folder; ".hidden" lies in the folder but is no zip; "missing.zip" does not exist. Each
        // must give an empty cursor and a FileNotFoundException on open.
        for (String name : new String[] {"..%2Fx", ".hidden", "missing.zip"}) {
            Uri uri = Uri.parse("content://com.elronex.mhfu.crashlog/" + name);
            try (Cursor c = cr.query(uri, null, null, null, null)) {
                assertEquals(name, 0, c.getCount());
            }
            try (InputStream in = cr.openInputStream(uri)) {
                fail(name + " was served");
            } catch (FileNotFoundException expected) {
            }
        }
    }
}
