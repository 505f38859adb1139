/*
 * Checks MhfuActivity: how it starts from the setup screen and what it holds while running, the
 * About dialog, and installing and removing a texture pack picked from a folder. Before each test
 * a fresh temporary folder is given to FolderProvider.install, and the test files are laid out
 * under it. install() drives the texture-pack dialogs for one folder and returns the final
 * message, which the tests match by its start.
 */
package com.elronex.mhfu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiManager;

import com.elronex.mhfu.host.FolderProvider;
import com.elronex.mhfu.host.Host;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File storage;

    @Before
    public void storage() {
        storage = tmp.getRoot();
        FolderProvider.install(storage);
    }

    @Test
    public void theGameScreenStartsAsSetupStartsIt() throws Exception {
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        // Setup is pointed at a complete game folder; "Not now" answers the dialog that follows,
        // after which setup starts the game screen.
        SetupActivityTest.choose(setup, GameFiles.folder(new File(storage, "MHFU")));
        Host.press(Host.dialog(), "Not now");
        Intent start = shadowOf(setup).getNextStartedActivity();
        assertEquals(MhfuActivity.class.getName(), start.getComponent().getClassName());
        File isoTxt = new File(setup.getExternalFilesDir(null), "iso.txt");
        // iso.txt is deleted before the game screen is built, so the check below proves
        // MhfuActivity writes it again, with a /proc/self/fd/ path instead of a plain file path.
        isoTxt.delete();

        ActivityController<MhfuActivity> screen = Robolectric.buildActivity(MhfuActivity.class, start).setup();
        MhfuActivity game = screen.get();
        assertTrue(new String(Files.readAllBytes(isoTxt.toPath()), "UTF-8").startsWith("/proc/self/fd/"));
        // The expected name follows Region.library(): "mhfu_" plus the region tag in lower case.
        assertEquals("[mhfu_eu]", java.util.Arrays.toString(game.getLibraries()));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.getRequestedOrientation());
        // The multicast lock and the saves thread are private fields, read by reflection; both
        // must be live while the screen runs.
        WifiManager.MulticastLock lock = ReflectionHelpers.getField(game, "multicast");
        Thread saves = ReflectionHelpers.getField(game, "savesThread");
        assertTrue(lock.isHeld());
        assertTrue(saves.isAlive());
        // After the full teardown the lock must be released and the thread must end; join waits at
        // most 5 seconds, so a stuck thread fails the test instead of hanging it.
        screen.pause().stop().destroy();
        assertFalse(lock.isHeld());
        saves.join(5000);
        assertFalse(saves.isAlive());
    }

    @Test
    public void aboutShowsTheVersionAndTheGame() {
        MhfuActivity game = Robolectric.buildActivity(MhfuActivity.class).setup().get();
        game.openAbout();
        Host.settle();
        assertEquals("Monster Hunter Freedom Unite", Host.title(Host.dialog()));
        String about = Host.message(Host.dialog());
        // The whole text is the assertion message, so a mismatch shows what the dialog said.
        assertTrue(about, about.startsWith("Version 0.4.7\n\nA native port of Monster Hunter Freedom Unite (PSP, ULES01213)"));
        Host.press(Host.dialog(), "GitHub");
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://recomp.example/project", view.getDataString());
    }

    /** Offers the texture pack, chooses dir and returns the message that ends it. */
    private static String install(MhfuActivity game, File dir) {
        game.installTexturePack();
        Host.settle();
        // The first dialog's positive button is pressed by its own text, whatever that text is.
        Host.press(Host.dialog(), Host.dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).getText().toString());
        Host.pick(game, dir);
        Host.settle();
        return Host.message(Host.dialog());
    }

    private static void file(File f) throws Exception {
        // Every pack file holds the same short text; only where it lies matters.
        GameFiles.write(f, "texture", System.currentTimeMillis());
    }

    @Test
    public void aTexturePackIsInstalledAndRemoved() throws Exception {
        MhfuActivity game = Robolectric.buildActivity(MhfuActivity.class).setup().get();
        File pack = new File(storage, "Packs/HD");
        file(new File(pack, "textures.ini"));
        file(new File(pack, "new/a.png"));
        // textures.ini and new/a.png make the 2 files, and the sub-folder is kept in the installed
        // copy.
        assertTrue(install(game, pack).startsWith("Texture pack installed: 2 files"));
        File installed = TexturePack.dir(game);
        assertTrue(new File(installed, "new/a.png").isFile());

        // With a pack installed, the same menu item offers removal instead of a folder picker.
        game.installTexturePack();
        Host.settle();
        assertTrue(Host.message(Host.dialog()).startsWith("A texture pack is installed."));
        Host.press(Host.dialog(), "Remove");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Texture pack removed"));
        assertFalse(installed.exists());
    }

    @Test
    public void texturesIniIsLookedForThreeLevelsDownAndAboveMain() throws Exception {
        MhfuActivity game = Robolectric.buildActivity(MhfuActivity.class).setup().get();
        File deep = new File(storage, "deep");
        file(new File(deep, "1/2/3/4/textures.ini"));
        // Four folders down, textures.ini is not found.
        assertTrue(install(game, deep).startsWith("No textures.ini in that folder"));
        File three = new File(storage, "three");
        file(new File(three, "1/2/3/textures.ini"));
        file(new File(three, "1/2/3/b.png"));
        file(new File(three, "1/outside.png"));
        // Three folders down it is found, and only its own folder is copied: textures.ini and
        // b.png make 2 files, while outside.png, higher up, stays out.
        assertTrue(install(game, three).startsWith("Texture pack installed: 2 files"));
        assertTrue(new File(TexturePack.dir(game), "b.png").isFile());
        // A pack in a MAIN folder is copied from the folder above it.
        File main = new File(storage, "main");
        file(new File(main, "ULES01213/MAIN/textures.ini"));
        file(new File(main, "ULES01213/extra.png"));
        // The 2 files are MAIN/textures.ini and extra.png, so MAIN stays a sub-folder of the
        // installed pack.
        assertTrue(install(game, main).startsWith("Texture pack installed: 2 files"));
        assertTrue(new File(TexturePack.dir(game), "MAIN/textures.ini").isFile());
        assertTrue(new File(TexturePack.dir(game), "extra.png").isFile());
    }
}
