package com.elronex.mhfu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elronex.mhfu.host.Host;
import com.elronex.mhfu.host.NativesShadow;
import com.elronex.mhfu.host.WebStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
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
public class OnlineTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityController<MhfuActivity> screen;
    private MhfuActivity game;

    @Before
    public void web() throws Exception {
        WebStandIn.install();
        NativesShadow.reset();
        screen = Robolectric.buildActivity(MhfuActivity.class).setup();
        game = screen.get();
        Host.settle();
    }

    @After
    public void online() {
        System.clearProperty("web.offline");
        System.clearProperty("web.releases");
    }

    /**
     * The same preferences file the app uses for its sign-in, read back here to check what
     * survives a sign-in or sign-out.
     */
    private SharedPreferences ra() {
        return game.getSharedPreferences("retroachievements", Context.MODE_PRIVATE);
    }

    /**
     * The achievements dialog is expected to show two text fields, username first and password
     * second. Settling after the press lets the sign-in request and its answer finish before the
     * caller asserts.
     */
    private void signIn(String user, String password) {
        game.openAchievements();
        Host.settle();
        AlertDialog d = Host.dialog();
        Host.fields(d).get(0).setText(user);
        Host.fields(d).get(1).setText(password);
        Host.press(d, "Sign in");
        Host.settle();
    }

    @Test
    public void signInAndOut() {
        // The name is typed in lower case, but the toast, the stored user and achUser all read
        // Kestrel. So the name the app keeps is not the raw field text.
        signIn("kestrel", "hunter-2g");
        assertEquals("Signed in as Kestrel.", ShadowToast.getTextOfLatestToast());
        assertEquals("Kestrel", ra().getString("user", null));
        // The token is stored as exactly 32 lowercase hex digits; an empty default makes the match
        // fail when no token was kept.
        assertTrue(ra().getString("token", "").matches("[0-9a-f]{32}"));
        assertEquals("Kestrel", MhfuActivity.achUser());

        // Opening achievements again while signed in gives a status dialog with a Sign out button
        // instead of the sign-in fields.
        game.openAchievements();
        Host.settle();
        assertTrue(Host.message(Host.dialog()).startsWith("Signed in as Kestrel. Unlocks are sent"));
        Host.press(Host.dialog(), "Sign out");
        assertEquals("Signed out of RetroAchievements.", ShadowToast.getTextOfLatestToast());
        assertFalse(ra().contains("token"));
        assertEquals("", MhfuActivity.achUser());
    }

    @Test
    public void aRefusedOrFailedSignInKeepsNothing() {
        signIn("Kestrel", "");
        assertEquals("Enter the username and the password.", ShadowToast.getTextOfLatestToast());
        signIn("Kestrel", "wrong");
        assertEquals("Invalid user name or password.", Host.message(Host.dialog()));
        System.setProperty("web.offline", "1");
        signIn("Kestrel", "hunter-2g");
        assertEquals("No connection to RetroAchievements.", Host.message(Host.dialog()));
        assertFalse(ra().contains("user"));
        assertEquals("", MhfuActivity.achUser());
    }

    /** The cheats list of the latest dialog. */
    private static ListAdapter cheats() {
        // Only the dialog's direct children are searched, and the first ListView wins; a list
        // nested deeper would raise the AssertionError.
        android.view.ViewGroup body = (android.view.ViewGroup) shadowOf(Host.dialog()).getView();
        for (int i = 0; i < body.getChildCount(); i++)
            if (body.getChildAt(i) instanceof ListView)
                return ((ListView) body.getChildAt(i)).getAdapter();
        throw new AssertionError("no list");
    }

    @Test
    public void getTheListAndToggleACheat() throws Exception {
        CheatsDialog.show(game);
        Host.settle();
        AlertDialog d = Host.dialog();
        assertEquals("Cheats", Host.title(d));
        // The dialog opens empty; the neutral button fetches the list and must leave the dialog
        // open rather than dismiss it.
        assertEquals(0, cheats().getCount());
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Host.settle();
        assertTrue(d.isShowing());
        ListAdapter list = cheats();
        assertEquals(5, list.getCount());
        // Row 0 is a plain heading, not a checkbox. Row 4 is a checkbox that stays disabled.
        assertFalse(list.getView(0, null, null) instanceof CheckBox);
        assertEquals("Money", ((TextView) list.getView(0, null, null)).getText().toString());
        CheckBox fast = (CheckBox) list.getView(4, null, null);
        assertEquals("Fast gathering", fast.getText().toString());
        assertFalse(fast.isEnabled());
        ((CheckBox) list.getView(1, null, null)).setChecked(true);
        File ini = CheatsDialog.file(game);
        List<String> lines = Files.readAllLines(ini.toPath());
        assertEquals("_C1 Max Zenny", lines.get(3));
        assertEquals("_C0 Max Pokke Points", lines.get(5));

        // Getting the list again keeps the cheat on.
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Host.settle();
        assertEquals(lines, Files.readAllLines(ini.toPath()));
    }

    @Test
    public void importTakesThisGamesCheatsOnly() throws Exception {
        File ini = new File(tmp.getRoot(), "cheats/ULES01213.ini");
        // The file starts with Max Zenny already switched on. After the import that cheat, at
        // index 1, is still on, so the import keeps existing states rather than resetting them.
        CheatsDialog.write(ini, Arrays.asList("_S ULES-01213", "_C1 Max Zenny", "_L 0x2012D8E0 0x1"));
        String db = new String(Files.readAllBytes(new File("stubs/web/cheat.db").toPath()), "UTF-8");
        // The stub database yields 5 cheats for this game: two headings at 0 and 3, and cheats
        // between them. Some of the database's code lines are left out of the file, as the absent
        // _L line shows.
        assertEquals(5, CheatsDialog.importText(ini, db));
        List<CheatsDialog.Cheat> cheats = CheatsDialog.load(ini);
        assertEquals(5, cheats.size());
        assertTrue(cheats.get(0).header);
        assertTrue(cheats.get(1).on);
        assertFalse(cheats.get(2).on);
        assertTrue(cheats.get(3).header);
        assertTrue(cheats.get(4).writesCode);
        assertFalse(Files.readAllLines(ini.toPath()).contains("_L 0x2012D9A0 0x05F5E0FF"));
        // A cheat of only zero codes is a heading too; a database with nothing for this game
        // leaves the file as it was.
        List<String> before = Files.readAllLines(ini.toPath());
        try {
            // A database holding only another id's section must throw with the message naming this
            // game's id. The following assertion checks the file was not touched.
            CheatsDialog.importText(ini, "_S ULUS-10391\n_C0 Max Zenny\n_L 0x2012D9A0 0x1\n");
            throw new AssertionError("imported another game's cheats");
        } catch (Exception expected) {
            assertEquals("no cheats for ULES-01213 in it", expected.getMessage());
        }
        assertEquals(before, Files.readAllLines(ini.toPath()));
        // A cheat whose only code line is all zeros loads as a heading, like a cheat with no codes
        // at all.
        CheatsDialog.write(ini, Arrays.asList("_S ULES-01213", "_C0 Title", "_L 0x00000000 0x00000000"));
        assertTrue(CheatsDialog.load(ini).get(0).header);
    }

    @Test
    public void aNewerReleaseIsOfferedDownloadedAndInstalled() throws Exception {
        File releases = tmp.newFolder("releases");
        // Two releases with different contents. As strings 0.4.10 sorts before 0.4.7, but the
        // offer below picks 0.4.10, so versions are compared as numbers.
        Files.write(new File(releases, "mhfu-0.4.7.apk").toPath(), new byte[] {1});
        Files.write(new File(releases, "mhfu-0.4.10.apk").toPath(), new byte[] {1, 2});
        System.setProperty("web.releases", releases.getPath());
        game.checkUpdates();
        Host.settle();
        // The checking toast is read from the list of all toasts, since the latest toast may
        // already be a later one.
        assertEquals("Checking for updates...", Host.text(Host.toasts().get(Host.toasts().size() - 1)));
        assertEquals("Version 0.4.10 is out (this is 0.4.7). Download and install it?",
                Host.message(Host.dialog()));
        Host.press(Host.dialog(), "Download");
        Host.settle();
        PackageInstaller installer = game.getPackageManager().getPackageInstaller();
        // Download opens exactly one package installer session. Marking it successful must start
        // MhfuActivity again, the installer's reply being sent back to the game screen.
        assertEquals(1, installer.getAllSessions().size());
        // The installer's answer comes back to the game screen.
        shadowOf(installer).setSessionSucceeds(installer.getAllSessions().get(0).getSessionId());
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MhfuActivity.class.getName(), back.getComponent().getClassName());

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // A pending-user-action status carries the system's confirm intent in EXTRA_INTENT, and
        // the screen starts that intent as is.
        screen.newIntent(new Intent().putExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals(confirm.getAction(), shadowOf(game).getNextStartedActivity().getAction());
        // A failure status is reported in a toast with the installer's own message appended.
        screen.newIntent(new Intent().putExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE_STORAGE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no space"));
        assertEquals("The update was not installed: no space", ShadowToast.getTextOfLatestToast());
        // An intent without an installer status is not treated as one: installStatus returns false
        // so the caller can handle it otherwise.
        assertFalse(Updater.installStatus(game, new Intent(Intent.ACTION_VIEW)));
    }

    @Test
    public void versionsCompareNumberByNumberAndTheQuietCheckSaysNothing() {
        // Versions compare number by number: 10 > 9 in the third place, 4 < 5 in the second. A
        // leading v and a trailing .0 make no difference.
        assertTrue(Updater.compare("0.4.10", "0.4.9") > 0);
        assertTrue(Updater.compare("0.4.7", "0.5") < 0);
        assertEquals(0, Updater.compare("v1.0", "1.0.0"));
        // Both slots start as unset so a null afterwards proves the callback ran and passed null,
        // rather than never ran.
        String[] said = {"unset", "unset"};
        // The true call is the quiet check: when already up to date it reports null. The false
        // call reports the current version instead.
        Updater.check(game, true, m -> said[0] = m);
        Updater.check(game, false, m -> said[1] = m);
        Host.settle();
        assertNull(said[0]);
        assertEquals("You have the newest version (0.4.7).", said[1]);
        System.setProperty("web.offline", "1");
        // Even the quiet check reports a failed connection.
        Updater.check(game, true, m -> said[0] = m);
        Host.settle();
        assertEquals("Could not check for updates: no connection", said[0]);
    }
}
