package com.elronex.mhfu;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of open rooms for Join Server. Each room that MhfuActivity.lobbyList() gives is one
 * string "code|label|locked": the room's code, what to show for it, and "1" when it has a
 * passcode ("0" or nothing otherwise), for example "MH-4K7Q|Hunter's room|1".
 */
final class RoomPicker {
    private RoomPicker() {}

    /** Called with the picked room's code, and whether it asks for a passcode. */
    interface Picked { void run(String code, boolean locked); }

    static void show(Activity act, Runnable byCode, Picked picked) {
        String[] rooms = MhfuActivity.lobbyList();
        List<String> codes = new ArrayList<>();
        List<Boolean> locks = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (String room : rooms == null ? new String[0] : rooms) {
            String[] part = room.split("\\|", -1);
            if (part[0].isEmpty())
                continue;
            boolean locked = part.length > 2 && part[2].equals("1");
            String label = part.length > 1 && !part[1].isEmpty() ? part[1] : part[0];
            codes.add(part[0]);
            locks.add(locked);
            labels.add(label + " (" + part[0] + ")" + (locked ? " - passcode" : ""));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(act,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Join Server")
                .setNeutralButton("Enter code", (d, w) -> byCode.run())
                .setNegativeButton("Cancel", null);
        if (codes.isEmpty())
            builder.setMessage("No rooms are open right now. Ask the host for the room's code, "
                    + "or try again in a moment.");
        else
            builder.setItems(labels.toArray(new String[0]),
                    (d, i) -> picked.run(codes.get(i), locks.get(i)));
        builder.show();
    }
}
