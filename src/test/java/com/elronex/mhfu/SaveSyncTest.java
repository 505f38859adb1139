/*
 * Tests SaveSync's file-level rules against a folder chosen through FolderProvider: which side
 * wins when both copies exist, which files are never copied, how the chosen folder's layout
 * decides what it holds, and how push skips unchanged or still-changing files. Setup makes a Saves
 * folder under the temporary root and chooses it, so each test starts synced to it.
 */
package com.elronex.mhfu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.elronex.mhfu.host.FolderProvider;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SaveSyncTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Context app;
    private File ms;
    private File folder;
    /**
     * A minute in the past and cut to a whole second. The exact lastModified check after a pull
     * then does not depend on sub-second precision of the file system.
     */
    private final long t = System.currentTimeMillis() / 1000 * 1000 - 60000;

    @Before
    public void folder() {
        FolderProvider.install(tmp.getRoot());
        app = RuntimeEnvironment.getApplication();
        ms = SaveSync.local(app);
        folder = new File(tmp.getRoot(), "Saves");
        folder.mkdirs();
        SaveSync.choose(app, FolderProvider.tree(folder));
    }

    @Test
    public void theNewerCopyWinsBeyondTwoSeconds() throws Exception {
        String dir = "PSP/SAVEDATA/ULES01213A/";
        GameFiles.write(new File(ms, dir + "pulled"), "app", t);
        GameFiles.write(new File(folder, dir + "pulled"), "folder", t + 2500);
        GameFiles.write(new File(ms, dir + "kept"), "app", t);
        GameFiles.write(new File(folder, dir + "kept"), "folder", t + 1900);
        GameFiles.write(new File(ms, dir + "pushed"), "app", t);
        GameFiles.write(new File(folder, dir + "pushed"), "folder", t - 3000);
        assertEquals(2, SaveSync.syncBoth(app));
        assertEquals("folder", GameFiles.read(new File(ms, dir + "pulled")));
        // A pulled copy takes the folder's modification time, so the next sync sees both sides as
        // equal.
        assertEquals(t + 2500, new File(ms, dir + "pulled").lastModified());
        assertEquals("app", GameFiles.read(new File(ms, dir + "kept")));
        assertEquals("folder", GameFiles.read(new File(folder, dir + "kept")));
        assertEquals("app", GameFiles.read(new File(folder, dir + "pushed")));
    }

    @Test
    public void junkIsNeverSynced() throws Exception {
        String dir = "PSP/SAVEDATA/ULES01213A/";
        // Disc images, fonts, text, logs, partial writes and the EBOOT are skipped both ways. Only
        // DATA.BIN is copied, giving the count of 1: each side ends with its 7 junk files plus
        // DATA.BIN, 8 entries.
        for (String junk : new String[] {"game.iso", "game.cso", "font.pgf", "notes.txt", "run.log",
                "DATA.BIN.part", "ULES01213_EBOOT.BIN"}) {
            GameFiles.write(new File(ms, dir + junk), "app", t);
            GameFiles.write(new File(folder, dir + "folder-" + junk), "folder", t);
        }
        GameFiles.write(new File(ms, dir + "DATA.BIN"), "save", t);
        assertEquals(1, SaveSync.syncBoth(app));
        assertEquals(8, new File(folder, dir).list().length);
        assertEquals(8, new File(ms, dir).list().length);
    }

    @Test
    public void theFolderLayoutSaysWhatItHolds() throws Exception {
        // A folder of game-id folders stands for SAVEDATA: folders only.
        GameFiles.write(new File(folder, "ULES01213B/DATA.BIN"), "b", t);
        GameFiles.write(new File(folder, "stray.bin"), "stray", t);
        assertEquals(1, SaveSync.syncBoth(app));
        assertEquals("b", GameFiles.read(new File(ms, "PSP/SAVEDATA/ULES01213B/DATA.BIN")));
        assertFalse(new File(ms, "PSP/SAVEDATA/stray.bin").exists());

        // A folder with PARAM.SFO is one save: files only.
        File one = new File(tmp.getRoot(), "One");
        // Here pullAll copies only the files beside PARAM.SFO into a save folder under ms named
        // for the game id; the sub folder is skipped, hence 1.
        GameFiles.write(new File(one, "PARAM.SFO"), "sfo", t);
        GameFiles.write(new File(one, "sub/x.bin"), "x", t);
        SaveSync.choose(app, FolderProvider.tree(one));
        assertEquals(1, SaveSync.pullAll(app));
        assertEquals("sfo", GameFiles.read(new File(ms, "PSP/SAVEDATA/ULES01213/PARAM.SFO")));
        assertFalse(new File(ms, "PSP/SAVEDATA/ULES01213/sub").exists());

        // A folder with PSP in it is the whole memory stick.
        File stick = new File(tmp.getRoot(), "Stick");
        GameFiles.write(new File(stick, "PSP/SAVEDATA/ULES01213C/DATA.BIN"), "c", t);
        SaveSync.choose(app, FolderProvider.tree(stick));
        SaveSync.syncBoth(app);
        assertEquals("c", GameFiles.read(new File(ms, "PSP/SAVEDATA/ULES01213C/DATA.BIN")));
        // After the switch to the stick layout, ULES01213B, pulled into ms earlier, is pushed to
        // the stick's own SAVEDATA.
        assertTrue(new File(stick, "PSP/SAVEDATA/ULES01213B/DATA.BIN").isFile());
    }

    @Test
    public void pushCopiesOnlyWhatChangedSinceTheLastRecord() throws Exception {
        // The first push copies both saves, the second finds nothing new; push compares against
        // its own record of what it last copied.
        File a = GameFiles.write(new File(ms, "PSP/SAVEDATA/ULES01213A/DATA.BIN"), "a", t);
        GameFiles.write(new File(ms, "PSP/SAVEDATA/ULES01213B/DATA.BIN"), "b", t);
        assertEquals(2, SaveSync.push(app));
        assertEquals(0, SaveSync.push(app));
        GameFiles.write(a, "a2", t + 5000);
        assertEquals(1, SaveSync.push(app));
        assertEquals("a2", GameFiles.read(new File(folder, "PSP/SAVEDATA/ULES01213A/DATA.BIN")));
        // A file written in the last 1.5 s waits for the next push.
        GameFiles.write(a, "a3", System.currentTimeMillis());
        assertEquals(0, SaveSync.push(app));
    }
}
