/*
 * Stand-in for the engine's natives: MhfuActivity's static native methods belong to the game's
 * native library, which does not exist here. This Robolectric shadow, registered in
 * robolectric.properties, keeps their state in memory: the RetroAchievements user, the name in
 * rooms and the rooms opened in this process (no network). Tests reset it by hand with reset().
 */
package com.elronex.mhfu.host;

import com.elronex.mhfu.MhfuActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(MhfuActivity.class)
public class NativesShadow extends ShadowActivity {
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final Random RANDOM = new Random();

    /** A room: what it shows, its passcode ("" for none) and whether it is on the Internet. */
    private static final class Room {
        final String label, passcode;
        final boolean internet;

        Room(String label, String passcode, boolean internet) {
            this.label = label;
            this.passcode = passcode;
            this.internet = internet;
        }
    }

    private static String user;
    private static String nick;
    private static String code;
    /** Whether the engine reports a relay server for rooms over the Internet. */
    public static boolean relay;
    private static final Map<String, Room> rooms = new LinkedHashMap<>();

    /** Back to a fresh engine: signed out, no name, no rooms, a relay. */
    public static void reset() {
        user = "";
        nick = "";
        code = "";
        relay = true;
        rooms.clear();
    }

    static {
        reset();
    }

    @Implementation protected static void achLogin(String name, String token) { user = name; }
    @Implementation protected static void achLogout() { user = ""; }
    @Implementation protected static String achUser() { return user; }

    @Implementation protected static String lobbyNick() { return nick; }
    @Implementation protected static void lobbySetNick(String name) { nick = name; }
    @Implementation protected static boolean lobbyHasRelay() { return relay; }
    @Implementation protected static String lobbyCode() { return code; }
    @Implementation protected static void lobbyLeave() { code = ""; }

    @Implementation
    protected static String lobbyCreate(String passcode, boolean internet) {
        String fresh;
        do {
            StringBuilder b = new StringBuilder("MH-");
            for (int i = 0; i < 4; i++)
                b.append(CODE_CHARS.charAt(RANDOM.nextInt(CODE_CHARS.length())));
            fresh = b.toString();
        } while (rooms.containsKey(fresh));
        rooms.put(fresh, new Room((nick.isEmpty() ? "Hunter" : nick) + "'s room", passcode,
                internet && relay));
        code = fresh;
        return null;
    }

    /** The rooms as RoomPicker reads them: "code|label|1" for a locked room, "|0" otherwise. */
    @Implementation
    protected static String[] lobbyList() {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Room> e : rooms.entrySet())
            out.add(e.getKey() + "|" + e.getValue().label + "|"
                    + (e.getValue().passcode.isEmpty() ? "0" : "1"));
        return out.toArray(new String[0]);
    }

    @Implementation
    protected static String lobbyJoin(String join, String passcode) {
        Room room = rooms.get(join);
        if (room == null)
            return "There is no room " + join + ".";
        if (!room.passcode.isEmpty() && !room.passcode.equals(passcode))
            return "Wrong passcode for room " + join + ".";
        code = join;
        return null;
    }

    @Implementation
    protected static String lobbyStatus() {
        if (code.isEmpty())
            return "Not in a room.";
        return "In room " + code + " (" + rooms.get(code).label + ", "
                + (rooms.get(code).internet ? "Internet" : "this network") + ").";
    }
}
