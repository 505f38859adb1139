package com.elronex.mhfu;

import android.content.Context;

import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

/** One region of the game this build plays: its names, its EBOOT and its native library. */
final class Region {
    /** Key of the chosen region's game id in the "setup" preferences. */
    private static final String PREF = "region";

    final String title;
    final String gameId;
    final String gameIdDash;
    final String name;
    final String tag;
    /** The decrypted EBOOT's file name in the app folder. */
    final String ebootFile;
    final long ebootSize;
    /** True when the EBOOT comes out of the disc image instead of from the user. */
    final boolean ebootOnDisc;
    /** Where the EBOOT's code ends in memory; cheats writing below it write code. */
    final int codeEnd;

    private Region(String title, String gameId, String gameIdDash, String name, String tag,
                   long ebootSize, boolean ebootOnDisc, int codeEnd) {
        this.title = title;
        this.gameId = gameId;
        this.gameIdDash = gameIdDash;
        this.name = name;
        this.tag = tag;
        this.ebootFile = gameId + "_EBOOT.BIN";
        this.ebootSize = ebootSize;
        this.ebootOnDisc = ebootOnDisc;
        this.codeEnd = codeEnd;
    }

    /** The regions this build plays. */
    static final Region[] ALL = {
        new Region(BuildConfig.GAME_TITLE, BuildConfig.GAME_ID, BuildConfig.GAME_ID_DASH,
                BuildConfig.REGION_NAME, BuildConfig.REGION_TAG, BuildConfig.EBOOT_SIZE,
                BuildConfig.EBOOT_ON_DISC, BuildConfig.EBOOT_CODE_END),
    };

    private static Region current = ALL[0];

    /** The name of the region's native library, as System.loadLibrary takes it. */
    String library() {
        return "mhfu_" + tag.toLowerCase();
    }

    /** The current region: the last one got or set, else the first. */
    static Region now() {
        return current;
    }

    /** The region stored by set(), else the first; it becomes the current one. */
    static Region get(Context ctx) {
        String id = ctx.getSharedPreferences("setup", Context.MODE_PRIVATE).getString(PREF, null);
        Region found = ALL[0];
        for (Region r : ALL)
            if (r.gameId.equals(id))
                found = r;
        current = found;
        return found;
    }

    /** Stores the region and makes it the current one. */
    static void set(Context ctx, Region region) {
        ctx.getSharedPreferences("setup", Context.MODE_PRIVATE).edit()
                .putString(PREF, region.gameId).apply();
        current = region;
    }

    /** The region of the disc image, by the id at the start of its UMD_DATA.BIN
     *  ("ULES-01213|..."); null when none matches or the image cannot be read. */
    static Region ofDisc(String iso) {
        FileChannel ch = null;
        try {
            ch = SetupActivity.discChannel(iso);
            long[] extent = SetupActivity.isoPath(ch, "UMD_DATA.BIN");
            if (extent == null)
                return null;
            byte[] data = new byte[(int) Math.min(extent[1], 256)];
            SetupActivity.readAt(ch, extent[0] * 2048L, data, data.length);
            String id = new String(data, StandardCharsets.US_ASCII);
            int bar = id.indexOf('|');
            if (bar >= 0)
                id = id.substring(0, bar);
            for (Region r : ALL)
                if (r.gameIdDash.equalsIgnoreCase(id.trim()))
                    return r;
            return null;
        } catch (Exception e) {
            android.util.Log.w("mhfu", "region of the disc: " + e);
            return null;
        } finally {
            SetupActivity.doneWith(iso, ch);
        }
    }
}
