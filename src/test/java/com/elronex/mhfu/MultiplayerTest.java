/*
 * Checks the multiplayer menu of MhfuActivity: creating a room, finding and joining it in the Join
 * Server list or by code, the passcode rule and leaving. Each test starts from
 * NativesShadow.reset() and a new game screen, so no room from an earlier test is open. menu()
 * opens the Multiplayer dialog and can type a name into its first field; create() goes through
 * Create Server with a passcode and returns lobbyCode(), which is empty when no room was made.
 */
package com.elronex.mhfu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.elronex.mhfu.host.Host;
import com.elronex.mhfu.host.NativesShadow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MultiplayerTest {
    private MhfuActivity game;

    @Before
    public void game() {
        NativesShadow.reset();
        game = Robolectric.buildActivity(MhfuActivity.class).setup().get();
    }

    /** Opens the room menu, as the engine's menu does, with the name typed in. */
    private AlertDialog menu(String name) {
        game.openMultiplayer();
        Host.settle();
        AlertDialog d = Host.dialog();
        assertEquals("Multiplayer", Host.title(d));
        if (name != null)
            Host.fields(d).get(0).setText(name);
        return d;
    }

    /** Creates a room with the passcode and returns the code the engine gave it. */
    private String create(String passcode) {
        Host.press(menu(null), "Create Server");
        AlertDialog ask = Host.dialog();
        Host.fields(ask).get(0).setText(passcode);
        Host.press(ask, "Create");
        Host.settle();
        return MhfuActivity.lobbyCode();
    }

    @Test
    public void createARoomThenJoinItFromTheList() {
        Host.press(menu("Rathalos"), "Create Server");
        AlertDialog ask = Host.dialog();
        assertEquals("Create Server", Host.title(ask));
        // "This network" is picked, so the status below names the room as local.
        Host.tap(ask, "This network");
        Host.press(ask, "Create");
        Host.settle();
        String code = MhfuActivity.lobbyCode();
        // A room code is "MH-" and four capitals or digits.
        assertTrue(code, code.matches("MH-[A-Z0-9]{4}"));
        assertEquals("Room " + code, Host.title(Host.dialog()));
        assertEquals("In room " + code + " (Rathalos's room, this network).", MhfuActivity.lobbyStatus());

        Host.press(menu(null), "Leave room");
        Host.press(menu(null), "Join Server");
        AlertDialog rooms = Host.dialog();
        // RoomPicker labels a room "label (code)" and adds " - passcode" only when it is locked,
        // so this room has no passcode.
        assertEquals("Rathalos's room (" + code + ")", shadowOf(rooms).getItems()[0].toString());
        shadowOf(rooms).clickOnItem(0);
        Host.settle();
        assertEquals(code, MhfuActivity.lobbyCode());
        // Joining from the list toasts the room together with the same status lobbyStatus()
        // reports.
        assertEquals("In room " + code + ". " + MhfuActivity.lobbyStatus(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPasscodeIsFourDigitsOrEmpty() {
        // Three digits are refused: no room is made, so the code stays empty, and a toast gives
        // the rule.
        assertEquals("", create("123"));
        assertEquals("A passcode is 4 digits, or empty.", ShadowToast.getTextOfLatestToast());
        assertTrue(create("1234").startsWith("MH-"));
        assertTrue(Host.message(Host.dialog()).startsWith("The room is open (passcode 1234)"));
        // Without a relay there is no Internet choice and the room is local.
        NativesShadow.relay = false;
        // The passcode room is left first, so the next create starts outside any room.
        MhfuActivity.lobbyLeave();
        create("");
        assertTrue(MhfuActivity.lobbyStatus().endsWith("this network)."));
    }

    @Test
    public void aLockedRoomAsksForItsPasscode() {
        String code = create("4321");
        MhfuActivity.lobbyLeave();
        Host.press(menu(null), "Join Server");
        // A locked room ends in " - passcode" in the list, and picking it opens a dialog asking
        // for that passcode.
        assertTrue(shadowOf(Host.dialog()).getItems()[0].toString().endsWith(" - passcode"));
        shadowOf(Host.dialog()).clickOnItem(0);
        AlertDialog pass = Host.dialog();
        assertEquals("Join " + code, Host.title(pass));
        Host.fields(pass).get(0).setText("0000");
        Host.press(pass, "Join");
        Host.settle();
        // A wrong passcode brings back the Join Server dialog with the reason as its message, and
        // the player is in no room.
        assertEquals("Join Server", Host.title(Host.dialog()));
        assertEquals("Wrong passcode for room " + code + ".", Host.message(Host.dialog()));
        assertEquals("", MhfuActivity.lobbyCode());

        // Join by code, with the right passcode.
        Host.press(menu(null), "Join Server");
        Host.press(Host.dialog(), "Enter code");
        AlertDialog byCode = Host.dialog();
        assertEquals("Join by code", Host.title(byCode));
        Host.fields(byCode).get(0).setText(code);
        // The by-code dialog takes the code in its first field and the passcode in its second.
        Host.fields(byCode).get(1).setText("4321");
        Host.press(byCode, "Join");
        Host.settle();
        assertEquals(code, MhfuActivity.lobbyCode());
    }

    @Test
    public void leaveIsOfferedOnlyInARoomAndTheNameIsKept() {
        AlertDialog d = menu("Nargacuga");
        // Outside a room the negative button is something other than Leave room.
        assertFalse(d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString().equals("Leave room"));
        Host.press(d, "Close");
        // Closing the menu still keeps the name typed into it.
        assertEquals("Nargacuga", MhfuActivity.lobbyNick());
        create("");
        Host.press(menu(null), "Leave room");
        assertEquals("Left the room.", ShadowToast.getTextOfLatestToast());
        assertEquals("", MhfuActivity.lobbyCode());
        Host.press(menu(null), "Join Server");
        // RoomPicker sets list items only when at least one room with a code is given, so one item
        // here means a room is still listed after leaving; only one room was created in this test.
        assertEquals(1, shadowOf(Host.dialog()).getItems().length);
    }
}
