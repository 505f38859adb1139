/*
 * Tests where the game's saves live: the optional save folder offered during setup, the two-way
 * sync on choosing it, mirroring while the game runs, loading back from the folder, and the
 * restart paths. FolderProvider is installed over a temporary storage root, and SaveSync.local
 * gives the app-side directory ms. Saves are written with the past time old so pushes treat them
 * as finished. Activities are checked by the next activity each one starts.
 */
package com.elronex.mhfu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.elronex.mhfu.host.FolderProvider;
import com.elronex.mhfu.host.Host;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SaveFolderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File storage;
    private Context app;
    private File ms;
    /** A time well before now, so push does not take the file for one still being written. */
    private final long old = System.currentTimeMillis() - 60000;

    @Before
    public void storage() {
        storage = tmp.getRoot();
        FolderProvider.install(storage);
        app = RuntimeEnvironment.getApplication();
        // ms is the app's own save root; files under it are what the game reads and writes.
        ms = SaveSync.local(app);
    }

    /**
     * Returns the class name of the next activity the given one started, or null when it started
     * none; each call consumes one started intent.
     */
    private static String startedClass(android.app.Activity act) {
        Intent next = shadowOf(act).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void theSaveFolderIsOfferedOnceAtSetupAndSyncedBothWays() throws Exception {
        File saves = new File(storage, "Documents/MHFU");
        // One save exists only in the folder and another only in the app, so a sync both ways must
        // copy each to the other side.
        GameFiles.write(new File(saves, "PSP/SAVEDATA/ULES01213A/DATA.BIN"), "from the folder", old);
        GameFiles.write(new File(ms, "PSP/SAVEDATA/ULES01213B/DATA.BIN"), "from the app", old);
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        // Choosing the game files first leads setup on to the save folder question.
        SetupActivityTest.choose(setup, GameFiles.folder(new File(storage, "MHFU")));
        assertEquals("Where to keep your saves", Host.title(Host.dialog()));
        Host.press(Host.dialog(), "Choose folder");
        Host.pick(setup, saves);
        Host.settle();
        assertEquals(MhfuActivity.class.getName(), startedClass(setup));
        assertEquals("from the folder", GameFiles.read(new File(ms, "PSP/SAVEDATA/ULES01213A/DATA.BIN")));
        assertEquals("from the app", GameFiles.read(new File(saves, "PSP/SAVEDATA/ULES01213B/DATA.BIN")));
        // The save folder is described by its path below the storage root.
        assertEquals("Documents/MHFU", SaveSync.describe(setup));

        // Asked once: the next start syncs and goes on without asking.
        SetupActivity again = Robolectric.buildActivity(SetupActivity.class).setup().get();
        Host.settle();
        assertEquals(MhfuActivity.class.getName(), startedClass(again));
    }

    @Test
    public void notNowAndAnUnreachableFolderGoOnToTheGame() throws Exception {
        File games = GameFiles.folder(new File(storage, "MHFU"));
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        SetupActivityTest.choose(setup, games);
        // Not now still lets the game start; skipping the save folder is never a dead end.
        Host.press(Host.dialog(), "Not now");
        assertEquals(MhfuActivity.class.getName(), startedClass(setup));

        GameFiles.write(new File(ms, "PSP/SAVEDATA/ULES01213B/DATA.BIN"), "from the app", old);
        // Removing saves_asked makes setup ask again. The game files step is not repeated, since
        // setup is already done.
        app.getSharedPreferences("setup", Context.MODE_PRIVATE).edit().remove("saves_asked").apply();
        SetupActivity next = Robolectric.buildActivity(SetupActivity.class).setup().get();
        Host.press(Host.dialog(), "Choose folder");
        // A folder that does not exist gives a Save folder error naming it by its last part. After
        // OK the game still starts.
        Host.pick(next, new File(storage, "gone"));
        Host.settle();
        assertEquals("Save folder", Host.title(Host.dialog()));
        assertTrue(Host.message(Host.dialog()).startsWith("The save folder (gone) could not be reached"));
        Host.press(Host.dialog(), "OK");
        assertEquals(MhfuActivity.class.getName(), startedClass(next));
    }

    @Test
    public void inGameTheSavesAreMirroredAndLoadedBack() throws Exception {
        File saves = new File(storage, "Saves");
        saves.mkdirs();
        File save = GameFiles.write(new File(ms, "PSP/SAVEDATA/ULES01213A/DATA.BIN"), "first", old);
        ActivityController<MhfuActivity> screen = Robolectric.buildActivity(MhfuActivity.class).setup();
        MhfuActivity game = screen.get();
        // With no folder chosen yet, the dialog says the saves are only in the app.
        game.chooseSaveFolder();
        Host.settle();
        assertTrue(Host.message(Host.dialog()).startsWith("Your saves are only in the app"));
        Host.press(Host.dialog(), "Choose folder");
        Host.pick(game, saves);
        // The first copy finishes off the main thread, so the test waits for its toast; the count
        // of 1 is the one save in ms.
        Host.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Saves now go to Saves (1 file(s) copied).", ShadowToast.getTextOfLatestToast());
        File mirrored = new File(saves, "PSP/SAVEDATA/ULES01213A/DATA.BIN");
        assertEquals("first", GameFiles.read(mirrored));

        // The timer copies a changed save after 4 s, on the saves thread.
        GameFiles.write(save, "second", old + 10000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Host.until(() -> "second".equals(text(mirrored)));
        GameFiles.write(save, "on pause", old + 20000);
        // Pausing pushes the change, again on the saves thread, so the test polls the mirror.
        screen.pause();
        Host.until(() -> "on pause".equals(text(mirrored)));
        GameFiles.write(save, "on destroy", old + 30000);
        // Destroying the screen must push before returning: the check right after does not wait.
        screen.stop().destroy();
        assertEquals("on destroy", GameFiles.read(mirrored));

        // Load from folder: the folder's saves replace the app's, then the game restarts.
        GameFiles.write(mirrored, "edited on a computer", old);
        MhfuActivity again = Robolectric.buildActivity(MhfuActivity.class).setup().get();
        again.chooseSaveFolder();
        Host.settle();
        Host.press(Host.dialog(), "Load from folder");
        Host.press(Host.dialog(), "Load and restart");
        Host.settle();
        assertEquals("1 file(s) loaded. Starting again...", ShadowToast.getTextOfLatestToast());
        assertEquals("edited on a computer", GameFiles.read(save));
        assertEquals(RestartActivity.class.getName(), startedClass(again));
    }

    /**
     * Returns null while the file cannot be read, so polling can go on until the copy lands.
     */
    private static String text(File f) {
        try {
            return GameFiles.read(f);
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void changeGameFilesRestartsIntoANewFolderQuestion() throws Exception {
        MhfuActivity game = Robolectric.buildActivity(MhfuActivity.class).setup().get();
        game.changeGameFiles();
        Host.settle();
        // Changing the game files restarts through RestartActivity instead of going back to setup
        // in the same process.
        Host.press(Host.dialog(), "Close and choose");
        assertEquals(RestartActivity.class.getName(), startedClass(game));

        // Setup asks again, and takes the EBOOT and the fonts anew even where they are set up.
        File base = app.getExternalFilesDir(null);
        // An old font and a correct-size EBOOT are already in place. Setup must still ask for the
        // game folder, replace the font with the folder's copy, and leave no ask flag in the setup
        // preferences.
        GameFiles.write(new File(base, "root/flash0/font/ltn0.pgf"), "old font", old);
        GameFiles.eboot(base, "ULES01213_EBOOT.BIN", BuildConfig.EBOOT_SIZE);
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        assertTrue(Host.message(Host.dialog()).startsWith("Choose the folder with your game files"));
        File games = GameFiles.folder(new File(storage, "MHFU"));
        GameFiles.write(new File(games, "ltn0.pgf"), "new font", old);
        SetupActivityTest.choose(setup, games);
        assertEquals("new font", GameFiles.read(new File(base, "root/flash0/font/ltn0.pgf")));
        assertFalse(app.getSharedPreferences("setup", Context.MODE_PRIVATE).contains("ask"));
    }

    @Test
    public void restartStartsTheSetupOnceTheGameProcessIsGone() {
        RestartActivity restart = Robolectric.buildActivity(RestartActivity.class).setup().get();
        // While the process list still holds processes, a second passes without RestartActivity
        // starting anything. Once the list is empty, the next tick starts SetupActivity and the
        // restart screen finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(null, startedClass(restart));
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.emptyList());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(SetupActivity.class.getName(), startedClass(restart));
        assertTrue(restart.isFinishing());
    }
}
