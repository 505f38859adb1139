/*
 * Installs or removes a PPSSPP-style texture pack from a folder the player picks. offer shows the
 * dialog and launches the tree picker with the caller's request code. install takes the picked
 * tree and runs copyPack on a new thread, behind a progress dialog that cannot be cancelled.
 * copyPack finds the folder holding textures.ini with findPack, lists every file below it with
 * list, checks free space, copies into a sibling ".new" folder and then swaps it in for dir.
 * installed, the Remove button and copyPack all act on that same dir, named after
 * Region.get(act).gameId.
 */
package com.elronex.mhfu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Installs texture packs made for PPSSPP: the picked folder holding
 * textures.ini is copied through its content provider into
 * root/textures/<GAMEID> in the app's own storage.
 */
final class TexturePack {
    private TexturePack() {}

    /** Where the pack goes: root/textures/<GAMEID>/. */
    static File dir(final Activity act) {
        // Only the path is built here; copyPack creates it through the rename.
        return new File(act.getExternalFilesDir(null),
                "root/textures/" + Region.get(act).gameId);
    }

    private static boolean installed(final Activity act) {
        final File d = dir(act);
        // Counts as installed when textures.ini is at the top or inside MAIN, matching findPack,
        // which may pick the folder above MAIN.
        return new File(d, "textures.ini").isFile()
                || new File(d, "MAIN/textures.ini").isFile();
    }

    /** A dark alert dialog with the given title. */
    private static AlertDialog.Builder dialog(final Activity act, final String title) {
        return new AlertDialog.Builder(act,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(title);
    }

    /** The install/remove dialog; code requestPick is the folder-picker request. */
    static void offer(final Activity act, final int requestPick) {
        // Everything runs on the UI thread, so offer can be called from any thread.
        act.runOnUiThread(() -> {
            final boolean has = installed(act);
            dialog(act, "Texture pack")
                    .setMessage((has
                            ? "A texture pack is installed.\n\n"
                            : "No texture pack is installed: the game's own textures show.\n\n")
                            + "Choose the folder of a texture pack made for PPSSPP (the one with textures.ini, or the folder above its MAIN). "
                            + "It is copied into the app, which can take a while for a big pack, and used from the next start. \"Texture pack\" in the menu turns it off.")
                    .setPositiveButton(has ? "Replace" : "Choose folder",
                            (di, i) -> act.startActivityForResult(
                                    new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), requestPick))
                    .setNeutralButton(has ? "Remove" : null, has
                            ? (di, i) -> {
                        // Deleting the folder is enough: installed then returns false.
                        deleteTree(dir(act));
                        toast(act, "Texture pack removed; the game's own textures from the next start.");
                    } : null)
                    .setNegativeButton("Close", null)
                    .show();
        });
    }

    /** A folder was picked: copy it and report the outcome. */
    static void install(final Activity act, final Uri tree) {
        // The dialog cannot be cancelled, so it stays up until the background thread finishes and
        // dismisses it on the UI thread.
        final AlertDialog progress = dialog(act, "Texture pack")
                .setMessage("Looking for textures.ini...")
                .setCancelable(false).show();
        // Queries and copying run on this thread; dialog updates go back through runOnUiThread.
        new Thread(() -> {
            String result;
            try {
                result = copyPack(act, tree, progress);
            } catch (final Exception e) {
                // Every exception becomes a message. A partly filled ".new" folder is deleted at
                // the start of the next copy.
                result = "Could not copy the pack: " + e.getMessage();
            }
            final String msg = result;
            act.runOnUiThread(() -> {
                progress.dismiss();
                dialog(act, "Texture pack").setMessage(msg)
                        .setPositiveButton("OK", null).show();
            });
        }).start();
    }

    /** One child of a folder in the picked tree. */
    private static final class Doc {
        final String id, name;
        final boolean dir;
        /**
         * Size in bytes, 0 when the provider reports none.
         */
        final long size;

        Doc(final String id, final String name, final boolean dir, final long size) {
            this.id = id;
            this.name = name;
            this.dir = dir;
            this.size = size;
        }
    }

    private static List<Doc> children(final ContentResolver cr, final Uri tree,
                                      final String parentId) {
        // Returns the rows in cursor order, keeping repeated names, unlike the name-keyed map used
        // for saves.
        final List<Doc> out = new ArrayList<>();
        final Uri uri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentId);
        try (Cursor c = cr.query(uri, new String[]{
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_SIZE
        }, null, null, null)) {
            while (c != null && c.moveToNext())
                out.add(new Doc(c.getString(0), c.getString(1),
                        DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(2)),
                        c.isNull(3) ? 0 : c.getLong(3)));
        }
        return out;
    }

    /**
     * Only a non-folder named textures.ini, in any letter case, counts.
     */
    private static boolean hasIni(final List<Doc> docs) {
        for (final Doc d : docs)
            if (!d.dir && d.name.equalsIgnoreCase("textures.ini"))
                return true;
        return false;
    }

    /**
     * The folder holding textures.ini, searched no more than three levels
     * down.
     */
    private static String findPack(final ContentResolver cr, final Uri tree,
                                   final String docId, final String name,
                                   final String parentId, final int depth) {
        // A depth-first search that returns the first match in cursor order. The picked folder is
        // depth 0 and subfolders are searched only below depth 3. So root/a/b/c/textures.ini is
        // found, but root/a/b/c/d/textures.ini is not.
        final List<Doc> docs = children(cr, tree, docId);
        if (hasIni(docs))
            // the folder above a MAIN is the target, not MAIN itself
            return name.equalsIgnoreCase("MAIN") && parentId != null
                    ? parentId : docId;
        if (depth >= 3) return null;
        for (final Doc d : docs)
            if (d.dir) {
                final String id = findPack(cr, tree, d.id, d.name, docId, depth + 1);
                if (id != null) return id;
            }
        return null;
    }

    /** Copies the pack found in the picked folder; returns the message to show. */
    private static String copyPack(final Activity act, final Uri tree,
                                   final AlertDialog progress) throws Exception {
        final ContentResolver cr = act.getContentResolver();
        final String srcId = findPack(cr, tree,
                DocumentsContract.getTreeDocumentId(tree), "", null, 0);
        if (srcId == null)
            return "No textures.ini in that folder (looked three levels down). Choose the texture pack's own folder.";
        // walk the tree: every file, with its tree path below the srcId folder
        final List<String[]> files = new ArrayList<>(); // docId, relative path
        // A one-element array so the recursive list calls can add to one shared total.
        final long[] total = {0};
        list(cr, tree, srcId, "", files, total);
        final File out = dir(act);
        // into .new first: the game must not load half a pack if the copy stops
        final File tmp = new File(out.getPath() + ".new");
        // Free space is measured on the volume of the app's external files, where the pack is
        // copied.
        final long free = act.getExternalFilesDir(null).getUsableSpace();
        // 64 << 20 is 67108864 bytes. Example: a 500 MB pack with 540 MB free gives 500 > 476, so
        // the copy is refused. The >> 20 shifts round down to whole MB.
        if (total[0] > free - (64 << 20)) // keep 64 MB spare
            return String.format("Not enough space: the pack is %d MB, %d MB free.",
                    total[0] >> 20, free >> 20);
        // Clears what an earlier interrupted copy left behind.
        deleteTree(tmp);
        final byte[] buf = new byte[1 << 20];
        long done = 0;
        long shown = 0;
        int count = 0;
        for (final String[] f : files) {
            // f[1] uses "/" separators, so nested folders are recreated under tmp.
            final File target = new File(tmp, f[1]);
            target.getParentFile().mkdirs();
            try (InputStream in = cr.openInputStream(
                    DocumentsContract.buildDocumentUriUsingTree(tree, f[0]));
                 OutputStream os = new FileOutputStream(target)) {
                int n;
                while ((n = in.read(buf)) > 0) {
                    os.write(buf, 0, n);
                    done += n;
                }
            }
            count++;
            // Updates the dialog after more than 8 MB beyond the last update, and after the last
            // file. Example: with 3 MB files, the updates come after the 3rd, 6th and so on, since
            // 9 > 8.
            if (done - shown > (8 << 20) || count == files.size()) {
                shown = done;
                final String m = String.format(
                        "Copying the texture pack...\n%d of %d files, %d of %d MB",
                        count, files.size(), done >> 20, total[0] >> 20);
                act.runOnUiThread(() -> progress.setMessage(m));
            }
        }
        // The old pack is deleted only after the whole copy has succeeded, so a failed copy leaves
        // the installed pack untouched.
        deleteTree(out);
        if (!tmp.renameTo(out))
            return "Copied, but could not move it into place.";
        // The figures come from the listing and the provider's sizes, not from the bytes actually
        // copied.
        return String.format(
                "Texture pack installed: %d files, %d MB. It is used from the next start (Exit game and open it again).",
                files.size(), total[0] >> 20);
    }

    /**
     * Collects each file's document id and its "/"-joined path below the pack folder; a file at
     * the top gets just its name.
     */
    private static void list(final ContentResolver cr, final Uri tree,
                             final String docId, final String rel,
                             final List<String[]> files, final long[] total) {
        for (final Doc d : children(cr, tree, docId)) {
            final String path = rel.isEmpty() ? d.name : rel + "/" + d.name;
            if (d.dir)
                list(cr, tree, d.id, path, files, total);
            else {
                files.add(new String[]{d.id, path});
                // Sizes the provider did not report count as 0 here.
                total[0] += d.size;
            }
        }
    }

    /**
     * Children are deleted first because File.delete does not remove a directory that is not
     * empty. It also works on a plain file or a missing path, where listFiles returns null.
     */
    static void deleteTree(final File f) {
        final File[] kids = f.listFiles();
        if (kids != null)
            for (final File k : kids) deleteTree(k);
        f.delete();
    }

    private static void toast(final Activity act, final String msg) {
        Toast.makeText(act, msg, Toast.LENGTH_LONG).show();
    }
}
