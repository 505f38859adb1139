package com.elronex.mhfu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

/** Prepares the game: looks for the .iso, the decrypted EBOOT and the fonts
 *  in a folder chosen by the user and sets them up in the app's folder. */
public class SetupActivity extends Activity {
    /**
     * Request codes that tell the folder picker's result apart from the save folder picker's.
     */
    private static final int PICK_FOLDER = 1;
    private static final int PICK_SAVES = 2;
    /** Preference key that means "choose a folder even if everything is set up". */
    static final String ASK = "ask";
    /** Open descriptor of the .iso chosen through SAF; the game reads it through /proc/self/fd. */
    private static ParcelFileDescriptor isoFd;
    private static final int WOOD = Color.rgb(26, 20, 15);

    private File base;
    private SharedPreferences prefs;
    /** True when the game files were asked for again. */
    private boolean replace;
    private final List<Uri> ebootCandidates = new ArrayList<>();
    private final List<String> ebootNames = new ArrayList<>();
    private Uri foundIso;
    private String foundIsoName;
    /** Where to go after the choice of save folder (asked once). */
    private Runnable afterSaves;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        base = getExternalFilesDir(null);
        prefs = getSharedPreferences("setup", MODE_PRIVATE);

        View screen = new View(this);
        screen.setBackgroundColor(WOOD);
        setContentView(screen);

        // When this returns true the activity ends without any setup.
        if (Updater.installStatus(this, getIntent())) {
            finish();
            return;
        }
        // Asked to choose the game files again.
        if (prefs.getBoolean(ASK, false)) {
            // Removed before asking, so the request to choose again applies to one launch only.
            prefs.edit().remove(ASK).apply();
            replace = true;
            askFolder("Choose the folder with your game files: the .iso, and the " +
                    "decrypted EBOOT and the PSP fonts if they changed. Your saves " +
                    "stay as they are.");
            return;
        }
        go();
    }

    /** The decrypted EBOOT of the current region. */
    private File eboot() {
        return eboot(Region.get(this));
    }

    private File eboot(Region region) {
        return new File(base, region.ebootFile);
    }

    private File fonts() {
        return new File(base, "root/flash0/font");
    }

    private boolean haveEboot() {
        // A real decrypted EBOOT is a large ELF file.
        return eboot().length() > 100000 && elf(eboot());
    }

    private boolean haveFonts() {
        String[] names = fonts().list();
        // The fonts folder may not exist yet, and then the list is null.
        if (names == null)
            return false;
        for (String name : names)
            if (name.toLowerCase().endsWith(".pgf"))
                return true;
        return false;
    }

    /** Whether the open file is a PSP disc image: "CD001" in the volume
     *  descriptor at sector 16 is the ISO 9660 magic, and "PSP GAME" is its
     *  system identifier. Any other file has neither, so it is never
     *  offered as an iso, no matter how it is named. */
    private static boolean pspDisc(FileChannel channel) {
        try {
            ByteBuffer head = ByteBuffer.allocate(16);
            // Byte 0 of sector 16 is the descriptor type, bytes 1 to 5 the standard identifier and
            // bytes 8 on the system identifier. A file shorter than 16 * 2048 + 16 bytes is not a
            // disc.
            if (channel.read(head, 16 * 2048L) < head.capacity())
                return false;
            String s = new String(head.array(), "US-ASCII");
            return s.startsWith("CD001", 1) && s.startsWith("PSP GAME", 8);
        } catch (Exception e) {
            return false;
        }
    }

    /** Extracts PSP_GAME/SYSDIR/EBOOT.BIN from the disc image when its size
     *  matches the EBOOT of the region: the user only has to
     *  choose the .iso folder. */
    static boolean ebootFromDisc(String iso, File out, Region expected) {
        FileChannel ch = null;
        try {
            ch = discChannel(iso);
            long[] extent = isoPath(ch, "PSP_GAME", "SYSDIR", "EBOOT.BIN");
            // The size must match the region's EBOOT exactly. Otherwise the EBOOT has to come from
            // the user, and nothing is written.
            if (extent == null || extent[1] != expected.ebootSize)
                return false;
            byte[] buffer = new byte[64 * 1024];
            try (OutputStream fd = new FileOutputStream(out)) {
                for (long done = 0; done < extent[1];) {
                    // The copy runs in 64 KiB chunks. For example, 3,000,000 bytes take 45 full
                    // chunks and a last one of 50,880.
                    int n = (int) Math.min(buffer.length, extent[1] - done);
                    readAt(ch, extent[0] * 2048L + done, buffer, n);
                    fd.write(buffer, 0, n);
                    done += n;
                }
            }
            return elf(out);
        } catch (Exception e) {
            android.util.Log.w("mhfu", "EBOOT from the disc: " + e);
            return false;
        } finally {
            doneWith(iso, ch);
        }
    }

    /** Opens the image: through the kept descriptor for a /proc/self/fd
     *  path, otherwise by its path. */
    static FileChannel discChannel(String iso) throws IOException {
        // A /proc/self/fd/N path is valid only inside this process. The kept descriptor is read
        // directly, and its channel must not be closed by the caller (see doneWith).
        if (iso.startsWith("/proc/self/fd/") && isoFd != null)
            return new FileInputStream(isoFd.getFileDescriptor()).getChannel();
        return new FileInputStream(iso).getChannel();
    }

    /** Closes the channel opened by {@link #discChannel}, except the shared descriptor. */
    static void doneWith(String iso, FileChannel channel) {
        // Closing a channel made from the shared descriptor would also close that descriptor, and
        // the /proc/self/fd path written to iso.txt would stop working. So only channels opened by
        // path, or opened while no descriptor is kept, are closed.
        if (channel != null && (!iso.startsWith("/proc/self/fd/") || isoFd == null))
            try { channel.close(); } catch (Exception ignored) {}
    }

    static void readAt(FileChannel ch, long at, byte[] buf, int n) throws IOException {
        ByteBuffer bb = ByteBuffer.wrap(buf, 0, n);
        while (bb.hasRemaining()) {
            // The position is absolute, so a partial read resumes where it stopped without moving
            // the channel's own position. A read of 0 or -1 before the buffer is full means the
            // image is shorter than the directory records claim.
            int r = ch.read(bb, bb.position() + at);
            if (r <= 0)
                throw new java.io.EOFException("the disc ends early");
        }
    }

    /** Extent ([lba, size]) of a path inside the ISO 9660 image; null when not found. */
    static long[] isoPath(FileChannel ch, String... parts) throws IOException {
        byte[] pvd = new byte[2048];
        readAt(ch, 16 * 2048L, pvd, 2048);
        // Root directory record of the primary volume descriptor, which starts at byte 156. Its
        // extent LBA is at 156+2 and its data length at 156+10, both in the little-endian half of
        // the both-endian fields.
        long[] dir = {le32(pvd, 158), le32(pvd, 166)};
        for (String name : parts)
            if ((dir = isoFind(ch, dir[0], dir[1], name)) == null)
                return null;
        return dir;
    }

    private static long le32(byte[] buf, int at) {
        // The 0xffL masks stop sign extension, so the result is unsigned in 0..2^32-1. For
        // example, bytes 00 08 00 00 give 2048.
        return (buf[at] & 0xffL) | (buf[at + 1] & 0xffL) << 8
                | (buf[at + 2] & 0xffL) << 16 | (buf[at + 3] & 0xffL) << 24;
    }

    private static long[] isoFind(FileChannel ch, long lba, long size, String name)
            throws IOException {
        // Directories over 16 MiB are treated as not found, which keeps the whole-directory buffer
        // bounded.
        if (size > 16 << 20)
            return null;
        byte[] dir = new byte[(int) size];
        readAt(ch, lba * 2048L, dir, dir.length);
        for (int at = 0; at < dir.length;) {
            // A record length of 0 is padding to the end of the sector, not the end of the
            // directory.
            int len = dir[at] & 0xff;
            if (len == 0) {
                // The records do not cross the sector: go to the next one.
                at = (at / 2048 + 1) * 2048;
                continue;
            }
            // Record layout: identifier length at byte 32 and the identifier from byte 33. The
            // ";1" version suffix is cut off below, so names compare without it and without regard
            // to case.
            String id = new String(dir, at + 33, dir[at + 32] & 0xff, "US-ASCII");
            int semicolon = id.indexOf(';');
            if (semicolon >= 0)
                id = id.substring(0, semicolon);
            if (id.equalsIgnoreCase(name))
                return new long[] {le32(dir, at + 2), le32(dir, at + 10)};
            at += len;
        }
        return null;
    }

    private static boolean elf(File f) {
        try (InputStream in = new FileInputStream(f)) {
            byte[] magic = new byte[4];
            return in.read(magic) == 4 && magic[0] == 0x7f
                    && magic[1] == 'E' && magic[2] == 'L' && magic[3] == 'F';
        } catch (Exception e) {
            return false;
        }
    }

    /** Finds the disc image and writes its path to iso.txt; returns an error message or null. */
    private String openDisc() {
        return openDisc(this);
    }

    /** Finds a PSP disc image among the app folder files or the chosen one, and writes its path to iso.txt. */
    static String openDisc(Context ctx) {
        File base = ctx.getExternalFilesDir(null);
        SharedPreferences prefs = ctx.getSharedPreferences("setup", MODE_PRIVATE);
        // Deleted first, so any early return leaves no stale path for the game to open.
        new File(base, "iso.txt").delete();
        String iso = null;
        File[] files = base.listFiles();
        for (int i = 0; files != null && i < files.length && iso == null; i++) {
            File f = files[i];
            if (!f.getName().toLowerCase().endsWith(".iso"))
                continue;
            try (FileInputStream in = new FileInputStream(f)) {
                if (pspDisc(in.getChannel()))
                    iso = f.getAbsolutePath();
            } catch (Exception ignored) {}
        }
        // No .iso in the app folder: open the one chosen through SAF, and
        // forget it when it cannot be used.
        if (iso == null) {
            String disc = prefs.getString("iso", null);
            if (disc == null)
                return "Choose the folder that has your Monster Hunter Freedom Unite disc image (.iso).";
            String error = null;
            try {
                // Only one descriptor is kept. The one from an earlier call is closed before the
                // chosen disc is opened again.
                if (isoFd != null)
                    isoFd.close();
                isoFd = ctx.getContentResolver().openFileDescriptor(Uri.parse(disc), "r");
                if (pspDisc(new FileInputStream(
                        isoFd.getFileDescriptor()).getChannel()))
                    iso = "/proc/self/fd/" + isoFd.getFd();
                else
                    error = prefs.getString("iso_name", "The disc image")
                            + " is not a valid PSP dump. Choose the folder with a good .iso.";
            } catch (Exception e) {
                error = prefs.getString("iso_name", "The disc image")
                        + " could not be opened (moved or deleted?). Choose its folder again.";
            }
            if (iso == null) {
                // A disc that cannot be opened or is not a PSP image is forgotten, so the next run
                // asks for a folder again.
                prefs.edit().remove("iso").apply();
                return error;
            }
        }
        try (OutputStream out = new FileOutputStream(new File(base, "iso.txt"))) {
            out.write(iso.getBytes("UTF-8"));
        } catch (Exception e) {
            return "Could not write iso.txt: " + e.getMessage();
        }
        return null;
    }

    // PPSSPP packages that ship the PSP fonts.
    private static final String[] PPSSPP = {"org.ppsspp.ppsspp", "org.ppsspp.ppssppgold"};

    /** Copies the PSP fonts (.pgf) out of an installed PPSSPP's APK;
     *  returns how many were copied. */
    private int fontsFromPpsspp() {
        for (String pkg : PPSSPP) {
            String path;
            try {
                path = getPackageManager().getApplicationInfo(pkg, 0).sourceDir;
            } catch (Exception notInstalled) {
                continue;
            }
            int copied = 0;
            try (java.util.zip.ZipFile apk = new java.util.zip.ZipFile(path)) {
                Enumeration<? extends java.util.zip.ZipEntry> entries = apk.entries();
                while (entries.hasMoreElements()) {
                    java.util.zip.ZipEntry entry = entries.nextElement();
                    String name = entry.getName();
                    if (!name.startsWith("assets/flash0/font/") ||
                            !name.toLowerCase().endsWith(".pgf"))
                        continue;
                    // Entries are flattened to their file name inside the fonts folder.
                    File out = new File(fonts(), name.substring(name.lastIndexOf('/') + 1));
                    out.getParentFile().mkdirs();
                    try (InputStream in = apk.getInputStream(entry);
                         OutputStream dst = new FileOutputStream(out)) {
                        byte[] buf = new byte[64 * 1024];
                        for (int n; (n = in.read(buf)) > 0;)
                            dst.write(buf, 0, n);
                    }
                    copied++;
                }
            } catch (Exception e) {
                android.util.Log.w("mhfu", "fonts from " + pkg + ": " + e);
            }
            // The first package that yields at least one font ends the search. Copies counted
            // before an error still count.
            if (copied > 0)
                return copied;
        }
        return 0;
    }

    private void go() {
        // Without fonts, try to take them from an installed PPSSPP.
        if (!haveFonts())
            fontsFromPpsspp();
        String missing = openDisc();
        // Region is decided by the disc. iso.txt (written by openDisc above)
        // records which disc is in use; pick the matching region config.
        String iso = null;
        try {
            iso = new String(java.nio.file.Files.readAllBytes(
                    new File(base, "iso.txt").toPath()), "UTF-8").trim();
        } catch (Exception ignored) {}
        // The region is set from the disc before any EBOOT check, because eboot() and the size
        // checks depend on Region.get.
        if (missing == null && iso != null) {
            Region region = Region.ofDisc(iso);
            if (region == null)
                missing = "This disc is not Monster Hunter Freedom Unite (Europe, USA), " +
                        "Portable 2nd G (Japan) or FUComplete. Choose the folder with " +
                        "one of those .iso files.";
            else
                Region.set(this, region);
        }
        // The EBOOT comes out of the disc when its size matches the region
        // (the user only needs the .iso); otherwise it has to be provided.
        if (missing == null && !haveEboot() && Region.get(this).ebootOnDisc) {
            if (iso != null && ebootFromDisc(iso, eboot(), Region.get(this)))
                ; // ready: saved in the app folder
            else
                eboot().delete();
            if (!haveEboot())
                missing = "This disc is not FUComplete v1.4.0 (its PSP_GAME/SYSDIR/" +
                        "EBOOT.BIN is not the one this app was built from). " +
                        "Choose the folder with the right .iso.";
        }
        // Only the first missing item is reported: the EBOOT before the fonts.
        if (missing == null && !haveEboot())
            missing = "The decrypted EBOOT is missing: put " + Region.get(this).gameId +
                    "_EBOOT.BIN (PPSSPP: Tools, Developer tools, \"Dump decrypted " +
                    "EBOOT.BIN\", then start " + Region.get(this).title + " once) in the game's folder and choose it. " +
                    "The disc is the " + Region.get(this).name + " version (" +
                    Region.get(this).gameId + "): its EBOOT is the one needed; " +
                    "other EBOOTs are ignored.";
        else if (missing == null && !haveFonts())
            missing = "The PSP fonts are missing. Install PPSSPP (from the Play " +
                    "Store): this app takes the fonts from it by itself. " +
                    "Or put the .pgf files (PPSSPP's assets/flash0/font) in " +
                    "the game's folder and choose it.";
        if (missing == null) {
            savesThen(this::crashThenStart);
            return;
        }
        askFolder(missing);
    }

    /** Syncs with the save folder when one is chosen; otherwise offers to
     *  choose one, once. Then runs the next step. */
    private void savesThen(Runnable next) {
        if (SaveSync.tree(this) != null) {
            syncSaves(next);
            return;
        }
        if (prefs.getBoolean(SaveSync.PREF_ASKED, false)) {
            next.run();
            return;
        }
        // Stored before the dialog, so the offer is made only once even if the choice is never
        // completed.
        prefs.edit().putBoolean(SaveSync.PREF_ASKED, true).apply();
        afterSaves = next;
        new AlertDialog.Builder(this)
                .setTitle("Where to keep your saves")
                .setMessage("Choose a folder you can see, for example " +
                        "Documents/MHFU (\"Use this folder\"), the way PPSSPP " +
                        "keeps its memory stick. Your saves are copied there " +
                        "as you play, so they stay after Clear data or a " +
                        "reinstall, and you can back them up.\n\nThey are " +
                        "also kept in the app either way. You can choose later " +
                        "in the menu (Save folder).")
                .setCancelable(false)
                .setPositiveButton("Choose folder", (d, w) -> startActivityForResult(
                        new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_SAVES))
                .setNegativeButton("Not now", (d, w) -> next.run())
                .show();
    }

    /** Copies both ways with the current save folder, then runs the next step. */
    private void syncSaves(Runnable next) {
        AlertDialog wait = new AlertDialog.Builder(this)
                .setMessage("Syncing your saves...")
                .setCancelable(false)
                .show();
        new Thread(() -> {
            // A negative result means the save folder could not be reached. The game still starts
            // after the user is told.
            int synced = SaveSync.syncBoth(this);
            runOnUiThread(() -> {
                wait.dismiss();
                if (synced < 0)
                    new AlertDialog.Builder(this)
                            .setTitle("Save folder")
                            .setMessage("The save folder (" + SaveSync.describe(this) +
                                    ") could not be reached: it may have been moved " +
                                    "or deleted. The game uses the saves kept in the " +
                                    "app; choose the folder again from the menu (Save folder).")
                            .setPositiveButton("OK", (d, w) -> next.run())
                            .setCancelable(false)
                            .show();
                else
                    next.run();
            });
        }).start();
    }

    /** If there is a crash log newer than the last one shown, offers it
     *  before starting the game and marks it as seen. */
    private void crashThenStart() {
        File crash = CrashLog.file(this);
        if (crash.isFile() && crash.lastModified() > prefs.getLong("crash_seen", 0)) {
            // The log's time is stored, so the same log is offered only once. A newer crash
            // changes lastModified and is offered again.
            prefs.edit().putLong("crash_seen", crash.lastModified()).apply();
            CrashLog.offer(this, "The game closed because of an error",
                    "Sorry about that. Copy the crash log and send it to the developer " +
                    "(KestrelDev) with your report: what you were doing when it closed " +
                    "helps too.", this::startGame);
            return;
        }
        startGame();
    }

    private void startGame() {
        startActivity(new Intent(this, MhfuActivity.class));
        finish();
        // Called right after finish so the switch to the game has no animation.
        overridePendingTransition(0, 0);
    }

    private void askFolder(String missing) {
        new AlertDialog.Builder(this)
                .setTitle("Game files")
                .setMessage(missing)
                .setCancelable(false)
                .setPositiveButton("Choose folder", (d, w) -> startActivityForResult(
                        new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_FOLDER))
                .setNegativeButton("Exit", (d, w) -> finish())
                .show();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        if (request == PICK_SAVES) {
            // Chosen or not, the game goes on: saves are an extra, never a blocker.
            Runnable next = afterSaves != null ? afterSaves : this::crashThenStart;
            // Cancelling or failing here still goes on to the next step, because the save folder
            // is optional.
            if (result != RESULT_OK || data == null || data.getData() == null)
                next.run();
            else {
                try {
                    SaveSync.choose(this, data.getData());
                    syncSaves(next);
                } catch (Exception e) {
                    Toast.makeText(this, "That folder cannot be used: " +
                            e.getMessage(), Toast.LENGTH_LONG).show();
                    next.run();
                }
            }
            return;
        }
        if (request != PICK_FOLDER)
            return;
        if (result != RESULT_OK || data == null || data.getData() == null) {
            // Cancelling re-runs the checks, which either start the game or ask for the folder
            // again.
            go();
            return;
        }
        Uri tree = data.getData();
        ContentResolver cr = getContentResolver();
        try {
            // Without a persistable grant the folder can still be read now, but the saved "iso"
            // URI may not open on a later run, and openDisc then asks again.
            cr.takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException ignored) {}

        // Reading a folder over SAF takes time (the .iso is huge): out of the UI thread.
        AlertDialog wait = new AlertDialog.Builder(this)
                .setMessage("Reading the folder...")
                .setCancelable(false)
                .show();
        new Thread(() -> {
            // Runs off the UI thread. Its results reach the UI only through runOnUiThread.
            String error = scan(cr, tree);
            runOnUiThread(() -> {
                wait.dismiss();
                if (error != null)
                    new AlertDialog.Builder(this)
                            .setTitle("Game files")
                            .setMessage(error)
                            .setCancelable(false)
                            .setPositiveButton("OK", (d, w) -> go())
                            .show();
                else
                    go();
            });
        }).start();
    }

    /** Module name found in the game's decrypted EBOOT. */
    private static final byte[] MODULE_NAME = "MonsterHunterPortable2ndG".getBytes(StandardCharsets.US_ASCII);

    /** What a candidate EBOOT is for the region: -1 not its decrypted EBOOT
     *  (no module name, wrong size, not an ELF...), 0 the right module and
     *  size, 1 also with the region's game id in the file name. */
    private static int ebootScore(File f, String fileName, Region region) {
        // The 64 MiB cap bounds the whole-file read below.
        if (!elf(f) || f.length() < 100000 || f.length() > 64 << 20)
            return -1;
        byte[] data;
        try (InputStream in = new FileInputStream(f)) {
            data = new byte[(int) f.length()];
            for (int got = 0; got < data.length;) {
                int n = in.read(data, got, data.length - got);
                // A short read leaves the rest zero-filled. The name search then only sees what
                // was read.
                if (n <= 0)
                    break;
                got += n;
            }
        } catch (Exception e) {
            return -1;
        }
        boolean brand = false;
        for (int i = 0; i + MODULE_NAME.length <= data.length && !brand; i++) {
            brand = true;
            for (int j = 0; j < MODULE_NAME.length && brand; j++)
                brand = data[i + j] == MODULE_NAME[j];
        }
        if (!brand)
            return -1;
        if (f.length() != region.ebootSize)
            return -1;
        // 1 beats 0, so among files of the right module and size, one named with the region's game
        // id wins.
        return fileName.toLowerCase().contains(region.gameId.toLowerCase()) ? 1 : 0;
    }

    /** Copies the EBOOT candidates, keeps the best one for each region whose
     *  EBOOT is not on the disc, and moves it into place. */
    private void pickEboot(ContentResolver cr) {
        Region[] regions = Region.ALL;
        File[] best = new File[regions.length];
        int[] bestScore = new int[best.length];
        Arrays.fill(bestScore, -1);
        for (int i = 0; i < ebootCandidates.size(); i++) {
            File tmp = new File(base, "eboot" + i + ".tmp");
            try {
                copy(cr, ebootCandidates.get(i), tmp);
            } catch (Exception e) {
                tmp.delete();
                continue;
            }
            // The first region that takes the file owns it.
            boolean owned = false;
            // Regions are tried in Region.ALL order. The first one whose best score this file
            // improves keeps it, and later regions never see it. Ties keep the earlier file,
            // because the test is strictly greater.
            for (int r = 0; r < regions.length && !owned; r++) {
                if (regions[r].ebootOnDisc)
                    continue;
                int s = ebootScore(tmp, ebootNames.get(i), regions[r]);
                if (s > bestScore[r]) {
                    // The file this one beats is no longer owned by any region, so its temp copy
                    // goes.
                    if (best[r] != null)
                        best[r].delete();
                    best[r] = tmp;
                    bestScore[r] = s;
                    owned = true;
                }
            }
            if (!owned)
                tmp.delete();
        }
        for (int r = 0; r < regions.length; r++) {
            if (best[r] == null)
                continue;
            eboot(regions[r]).delete();
            // If the temp file cannot be moved into place it is dropped. The old EBOOT has already
            // been deleted, so haveEboot then reports it missing.
            if (!best[r].renameTo(eboot(regions[r])))
                best[r].delete();
        }
    }

    /** Scans the chosen folder for the .iso, the EBOOT candidates and the
     *  fonts, and remembers the folder and the disc. Returns an error
     *  message, or null. */
    private String scan(ContentResolver cr, Uri tree) {
        // These fields carry results out of walk and pickEboot, so they are reset before every
        // scan of a new folder.
        foundIso = null;
        foundIsoName = null;
        ebootCandidates.clear();
        ebootNames.clear();
        // Asking again (replace) takes the EBOOT and fonts anew even when the current ones are
        // usable.
        boolean wantEboot = replace || !haveEboot();
        boolean wantFonts = replace || !haveFonts();
        int rejected;
        try {
            String root = DocumentsContract.getTreeDocumentId(tree);
            rejected = walk(cr, tree, root, 0, wantEboot, wantFonts);
            if (wantEboot)
                pickEboot(cr);
        } catch (Exception e) {
            return "Could not read that folder: " + e.getMessage();
        }
        if (foundIso == null)
            return rejected > 0
                    ? "The .iso in that folder is not a valid PSP dump of the game."
                    : "There is no .iso in that folder.";
        // Another folder replaces the previous one: release the permission of the
        // folder the game was using, so only the active disc folder is retained.
        String previous = prefs.getString("folder", null);
        if (previous != null && !previous.equals(tree.toString()))
            for (UriPermission p : cr.getPersistedUriPermissions())
                if (p.getUri().toString().equals(previous))
                    try {
                        cr.releasePersistableUriPermission(p.getUri(),
                                Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (Exception ignored) {}
        // The folder, the disc URI and its display name are saved together. openDisc reopens "iso"
        // on later runs and shows "iso_name" in its errors.
        prefs.edit().putString("folder", tree.toString())
                .putString("iso", foundIso.toString())
                .putString("iso_name", foundIsoName).apply();
        return null;
    }

    /** Levels below the chosen folder where to look for the files. */
    private static final int MAX_DEPTH = 2;

    /** Walks a folder: remembers the first PSP .iso, sets aside the EBOOT
     *  candidates and copies the fonts. Returns how many .iso files were rejected. */
    private int walk(ContentResolver cr, Uri tree, String docId, int depth,
                     boolean wantEboot, boolean wantFonts) throws Exception {
        int rejected = 0;
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId);
        try (Cursor c = cr.query(children,
                new String[] {Document.COLUMN_DOCUMENT_ID,
                        Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE},
                null, null, null)) {
            while (c != null && c.moveToNext()) {
                String id = c.getString(0);
                String name = c.getString(1);
                String mime = c.getString(2);
                if (name == null)
                    continue;
                String lower = name.toLowerCase();
                Uri doc = DocumentsContract.buildDocumentUriUsingTree(tree, id);
                if (Document.MIME_TYPE_DIR.equals(mime)) {
                    // Depth 0 is the chosen folder, so files are found there and up to MAX_DEPTH
                    // levels below.
                    if (depth < MAX_DEPTH)
                        rejected += walk(cr, tree, id, depth + 1, wantEboot, wantFonts);
                } else if (lower.endsWith(".iso") && foundIso == null) {
                    // The first .iso that is really a PSP disc; files that only carry the extension are left out.
                    try (ParcelFileDescriptor pfd = cr.openFileDescriptor(doc, "r")) {
                        if (pspDisc(new FileInputStream(
                                pfd.getFileDescriptor()).getChannel())) {
                            foundIso = doc;
                            foundIsoName = name;
                        } else
                            rejected++;
                    } catch (Exception e) {
                        rejected++;
                    }
                } else if (wantEboot && lower.endsWith(".bin") &&
                        (lower.contains("eboot") || lower.contains("ules01213"))) {
                    // Only set aside: pickEboot keeps the right region's EBOOT (by module name + size), not every one in the folder
                    ebootCandidates.add(doc);
                    ebootNames.add(name);
                } else if (wantFonts && lower.endsWith(".pgf"))
                    copy(cr, doc, new File(fonts(), name));
            }
        }
        return rejected;
    }

    private static void copy(ContentResolver cr, Uri from, File to) throws Exception {
        to.getParentFile().mkdirs();
        try (InputStream in = cr.openInputStream(from);
             OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[64 * 1024];
            for (int n; (n = in.read(buf)) > 0;)
                out.write(buf, 0, n);
        }
    }
}
