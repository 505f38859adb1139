/*
 * Tests SetupActivity's first-run flow: the Game files dialog, validation of the chosen folder,
 * and what a good folder sets up in the app's external files directory and the setup preferences.
 * FolderProvider serves a temporary root as shared storage, and GameFiles builds folders whose
 * contents pass or fail each check. The static choose helper is shared with SaveFolderTest.
 */
package com.elronex.mhfu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.elronex.mhfu.host.FolderProvider;
import com.elronex.mhfu.host.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File storage;

    @Before
    public void storage() {
        storage = tmp.getRoot();
        FolderProvider.install(storage);
    }

    /** Chooses dir at the "Game files" dialog (after its OK, if it reports an error) and
     *  returns the message of the dialog that follows. */
    static String choose(SetupActivity act, File dir) {
        // After a failed choice the dialog shows only OK, which must be pressed before Choose
        // folder appears again.
        if (Host.dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString().equals("OK"))
            Host.press(Host.dialog(), "OK");
        Host.press(Host.dialog(), "Choose folder");
        Host.pick(act, dir);
        Host.settle();
        return Host.message(Host.dialog());
    }

    @Test
    public void withNoGameFilesTheLauncherAsksForTheFolder() {
        Robolectric.buildActivity(SetupActivity.class).setup();
        AlertDialog dialog = Host.dialog();
        assertEquals("Game files", Host.title(dialog));
        assertEquals("Choose the folder that has your Monster Hunter Freedom Unite disc image (.iso).",
                Host.message(dialog));
    }

    @Test
    public void theChosenFolderSetsUpTheGame() throws Exception {
        // A folder that passes every check leads on to the save folder question.
        File games = GameFiles.folder(new File(storage, "Games/MHFU"));
        SetupActivity act = Robolectric.buildActivity(SetupActivity.class).setup().get();
        choose(act, games);
        assertEquals("Where to keep your saves", Host.title(Host.dialog()));
        File base = act.getExternalFilesDir(null);
        SharedPreferences prefs = act.getSharedPreferences("setup", Context.MODE_PRIVATE);
        // The disc is kept as a document address: the path's slashes appear encoded as %2F, ending
        // in the file name.
        assertTrue(prefs.getString("iso", "").endsWith("Games%2FMHFU%2Fmhfu.iso"));
        assertEquals("mhfu.iso", prefs.getString("iso_name", null));
        // iso.txt holds a /proc/self/fd/ path, an open file descriptor, rather than the disc's
        // storage path.
        String iso = new String(Files.readAllBytes(new File(base, "iso.txt").toPath()), "UTF-8");
        assertTrue(iso, iso.startsWith("/proc/self/fd/"));
        // The EBOOT is copied in at exactly EBOOT_SIZE, and the font under root/flash0/font;
        // region records the game id found.
        assertEquals(BuildConfig.EBOOT_SIZE, new File(base, "ULES01213_EBOOT.BIN").length());
        assertTrue(new File(base, "root/flash0/font/ltn0.pgf").isFile());
        assertEquals("ULES01213", prefs.getString("region", null));
    }

    @Test
    public void eachMissingPieceIsNamed() throws Exception {
        // Each folder passes every check before the one it is meant to fail, so the checks are
        // probed in order: disc present, valid dump, right game, EBOOT, fonts.
        SetupActivity act = Robolectric.buildActivity(SetupActivity.class).setup().get();
        File empty = new File(storage, "empty");
        empty.mkdirs();
        assertEquals("There is no .iso in that folder.", choose(act, empty));
        File notPsp = new File(storage, "linux");
        GameFiles.iso(notPsp, "linux.iso", false, BuildConfig.GAME_ID_DASH);
        assertEquals("The .iso in that folder is not a valid PSP dump of the game.",
                choose(act, notPsp));
        File usa = new File(storage, "usa");
        GameFiles.iso(usa, "usa.iso", true, "ULUS-10391");
        assertTrue(choose(act, usa).startsWith("This disc is not Monster Hunter Freedom Unite"));
        File noEboot = new File(storage, "noeboot");
        GameFiles.iso(noEboot, "mhfu.iso", true, BuildConfig.GAME_ID_DASH);
        // A candidate of the wrong size is ignored.
        GameFiles.eboot(noEboot, "EBOOT.BIN", 200000);
        assertTrue(choose(act, noEboot).startsWith(
                "The decrypted EBOOT is missing: put ULES01213_EBOOT.BIN"));
        File noFonts = new File(storage, "nofonts");
        GameFiles.iso(noFonts, "mhfu.iso", true, BuildConfig.GAME_ID_DASH);
        GameFiles.eboot(noFonts, "ULES01213_EBOOT.BIN", BuildConfig.EBOOT_SIZE);
        assertTrue(choose(act, noFonts).startsWith("The PSP fonts are missing."));
        // Every failure leaves setup on the Game files dialog.
        assertEquals("Game files", Host.title(Host.dialog()));
    }

    @Test
    public void fontsComeFromAnInstalledPpsspp() throws Exception {
        File apk = tmp.newFile("ppsspp.apk");
        // A minimal package archive: one font under assets/flash0/font and one unrelated asset
        // with no data.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(apk))) {
            z.putNextEntry(new ZipEntry("assets/flash0/font/jpn0.pgf"));
            z.write(new byte[] {'P', 'G', 'F'});
            z.putNextEntry(new ZipEntry("assets/other/readme.txt"));
        }
        PackageInfo ppsspp = new PackageInfo();
        ppsspp.packageName = "org.ppsspp.ppsspp";
        ppsspp.applicationInfo = new android.content.pm.ApplicationInfo();
        ppsspp.applicationInfo.packageName = ppsspp.packageName;
        ppsspp.applicationInfo.sourceDir = apk.getPath();
        // Registered with the package manager under that package name, with sourceDir pointing at
        // the archive, so setup can read it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(ppsspp);
        File games = new File(storage, "nofonts");
        GameFiles.iso(games, "mhfu.iso", true, BuildConfig.GAME_ID_DASH);
        GameFiles.eboot(games, "ULES01213_EBOOT.BIN", BuildConfig.EBOOT_SIZE);
        SetupActivity act = Robolectric.buildActivity(SetupActivity.class).setup().get();
        choose(act, games);
        assertEquals("Where to keep your saves", Host.title(Host.dialog()));
        File fonts = new File(act.getExternalFilesDir(null), "root/flash0/font");
        // The game folder has no fonts, yet setup goes on: only the font entry is taken from the
        // package, so the font folder lists just jpn0.pgf.
        assertEquals("[jpn0.pgf]", java.util.Arrays.toString(fonts.list()));
    }
}
