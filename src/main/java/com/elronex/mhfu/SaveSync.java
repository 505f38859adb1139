/*
 * Keeps the saves under root/ms in step with a folder the player picked through the storage access
 * framework, whose tree URI lives in the "setup" preferences. choose stores the URI and takes a
 * lasting permission for it. syncBoth merges both ways by modification time, pullAll overwrites
 * local files from the folder, and push copies only local files whose size or time differs from
 * their last record. Each entry point first uses where to map the picked folder to a local
 * directory and a folder/file filter, then recurses through children, create, read and write. The
 * shared pushed map is guarded by its own monitor; choose and pullAll clear it, and snapshot
 * refills it after syncBoth and pullAll, so a later push copies only newer changes.
 */
package com.elronex.mhfu;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the save data the game reads from $EXTERNAL/root/ms synced with a
 * folder the player picks.
 *
 * All work on the picked folder goes through its content provider, never
 * through java.io.File.
 *
 * Files synced: everything in the folder, recursively. Only "junk" is
 * skipped (disc images, logs, partial copies and the like).
 *
 * Conflicts: the newer copy wins, with a 2 s tolerance; files whose times
 * lie within that tolerance are left alone.
 */
final class SaveSync {
    /** Preference holding the folder's tree URI. */
    static final String PREF_TREE = "saves_tree";
    /** Set once a folder has been chosen. */
    static final String PREF_ASKED = "saves_asked";

    /**
     * Tag for the warnings that syncBoth, pullAll and push log when the folder cannot be used.
     */
    private static final String TAG = "mhfu";

    private SaveSync() {}

    /**
     * tree and choose read and write PREF_TREE and PREF_ASKED in this private "setup" file.
     */
    static SharedPreferences prefs(final Context context) {
        return context.getSharedPreferences("setup", Context.MODE_PRIVATE);
    }

    /** Where the game reads the saves: $EXTERNAL/root/ms. */
    static File local(final Context context) {
        // The path is only built here, not created; syncBoth and pullAll call mkdirs on their
        // target, and push returns 0 when its mapped folder is missing.
        return new File(context.getExternalFilesDir(null), "root/ms");
    }

    /** What a given folder copies: everything, only folders, or only files. */
    private static final int ALL = 0;
    /**
     * Values for Where.only. wanted applies them at the top level only, because every recursive
     * call passes ALL.
     */
    private static final int DIRS = 1;
    private static final int FILES = 2;

    /**
     * Which local folder the picked folder stands for, and what of it is
     * synced:
     *   the picked folder contains a PSP folder: the whole ms folder;
     *   it contains a folder starting with the game id: ms/PSP/SAVEDATA,
     *   folders only;
     *   it contains PARAM.SFO or MHP2NDG.BIN: ms/PSP/SAVEDATA/<game id>,
     *   files only;
     *   anything else: the whole ms folder.
     */
    private static final class Where {
        /**
         * The local folder paired with the root of the picked folder.
         */
        final File dir;
        /**
         * ALL, DIRS or FILES; it filters the top level only.
         */
        final int only;

        Where(final File dir, final int only) {
            this.dir = dir;
            this.only = only;
        }
    }

    /** The local folder matching the picked one and what to compare. */
    private static Where where(final Context context,
                               final ContentResolver resolver, final Uri tree) {
        // The top level of the picked folder is listed once. The loops below test it in priority
        // order: a PSP folder beats a folder named after the game id, which beats loose save
        // files. For example, a folder holding both PSP and PARAM.SFO maps to the whole ms folder.
        final Map<String, String[]> top = children(resolver, tree,
                DocumentsContract.getTreeDocumentId(tree));
        final File ms = local(context);
        for (final Map.Entry<String, String[]> e : top.entrySet()) {
            // The entry must be a directory by mime type, and its name is compared ignoring case,
            // so "psp" also matches.
            if (DocumentsContract.Document.MIME_TYPE_DIR.equals(e.getValue()[1])
                    && e.getKey().equalsIgnoreCase("PSP"))
                return new Where(ms, ALL);
        }
        for (final Map.Entry<String, String[]> e : top.entrySet()) {
            // Only the child's name is upper-cased before the prefix test against
            // Region.now().gameId. The first directory that matches maps the picked folder to
            // SAVEDATA.
            if (DocumentsContract.Document.MIME_TYPE_DIR.equals(e.getValue()[1])
                    && e.getKey().toUpperCase()
                    .startsWith(Region.now().gameId))
                return new Where(new File(ms, "PSP/SAVEDATA"), DIRS);
        }
        // Only the name is tested here, not the mime type, so a folder with one of these names
        // also matches.
        for (final String name : top.keySet()) {
            if (name.equalsIgnoreCase("PARAM.SFO")
                    || name.equalsIgnoreCase("MHP2NDG.BIN"))
                return new Where(new File(ms, "PSP/SAVEDATA/"
                        + Region.now().gameId), FILES);
        }
        // Nothing recognisable was found, so the picked folder is mirrored against the whole ms
        // folder.
        return new Where(ms, ALL);
    }

    /** Files in the save folder that are not saves. */
    private static boolean junk(final String name) {
        // The name is lower-cased once so every test ignores case. "eboot" matches anywhere in the
        // name, not only at the end. Excluding ".part" also keeps the temporary files that read
        // writes out of every sync.
        final String n = name.toLowerCase();
        return n.endsWith(".iso") || n.endsWith(".cso") || n.endsWith(".pgf")
                || n.endsWith(".txt") || n.endsWith(".log")
                || n.endsWith(".part") || n.contains("eboot");
    }

    /**
     * Junk always fails. With ALL, everything else passes. Otherwise (only == DIRS) == dir keeps
     * only directories for DIRS and only non-directories for FILES: with FILES and a directory,
     * false == true gives false.
     */
    private static boolean wanted(final String name, final boolean dir,
                                  final int only) {
        if (junk(name)) return false;
        if (only == ALL) return true;
        return (only == DIRS) == dir;
    }

    /** Removes everything in the ms folder except the PSP folder. */
    private static void tidy(final Context context) {
        // Deletes every entry directly under ms whose name is not exactly "PSP" (the test is
        // case-sensitive), files and folders alike. syncBoth and pullAll call it before mapping;
        // push does not.
        final File ms = local(context);
        final File[] all = ms.listFiles();
        // listFiles returns null when ms is missing or is not a directory, so there is nothing to
        // remove.
        if (all == null) return;
        for (final File f : all)
            if (!f.getName().equals("PSP")) remove(f);
    }

    /**
     * Depth-first: the children go before the folder itself, because File.delete does not remove a
     * directory that is not empty. The results of delete are not checked.
     */
    private static void remove(final File f) {
        final File[] kids = f.listFiles();
        if (kids != null) for (final File k : kids) remove(k);
        f.delete();
    }

    static Uri tree(final Context context) {
        // Null until choose has stored a folder. The stored string is the tree URI's toString
        // form.
        final String t = prefs(context).getString(PREF_TREE, null);
        return t != null ? Uri.parse(t) : null;
    }

    /** The folder's path within its storage, for display. */
    static String describe(final Context context) {
        final Uri tree = tree(context);
        if (tree == null) return null;
        // Everything up to and including the first colon is dropped. For example,
        // "primary:Saves/PSP" gives "Saves/PSP", and "primary:" gives an empty string, which is
        // shown as the top folder.
        String id = DocumentsContract.getTreeDocumentId(tree);
        final int c = id.indexOf(':');
        if (c >= 0) id = id.substring(c + 1);
        return id.isEmpty() ? "the storage's top folder" : id;
    }

    /** Take the permission for the picked folder and remember it. */
    static void choose(final Context context, final Uri tree) {
        final ContentResolver resolver = context.getContentResolver();
        // The grant is taken before anything is stored. If this call throws, the previous folder
        // stays in the preferences.
        resolver.takePersistableUriPermission(tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        final String old = prefs(context).getString(PREF_TREE, null);
        // The old grant is released only when the URI differs, because releasing the same URI
        // would drop the grant just taken. Any exception from releasing it is swallowed.
        if (old != null && !old.equals(tree.toString())) {
            try {
                resolver.releasePersistableUriPermission(Uri.parse(old),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (final Exception ignored) {}
        }
        // PREF_ASKED is written in the same edit, so it is true from this point on.
        prefs(context).edit().putString(PREF_TREE, tree.toString())
                .putBoolean(PREF_ASKED, true).apply();
        // The records describe copies made to the previous folder. With them cleared, push finds
        // no record for any file and treats every local file as changed.
        synchronized (pushed) {
            pushed.clear();
        }
    }

    /**
     * Two-way merge: the newer copy wins, both directions, junk skipped.
     * Returns the number of files copied, or -1 when the folder could not
     * be used.
     */
    static int syncBoth(final Context context) {
        // With no folder chosen, this returns 0 rather than -1.
        final Uri tree = tree(context);
        if (tree == null) return 0;
        try {
            final ContentResolver resolver = context.getContentResolver();
            // tidy runs before the merge, so stray entries under ms other than PSP are deleted and
            // never copied to the folder.
            tidy(context);
            final Where w = where(context, resolver, tree);
            // Creating the mapped folder first lets sync list it even before the game has written
            // any saves.
            w.dir.mkdirs();
            final int copied = sync(resolver, tree,
                    DocumentsContract.getTreeDocumentId(tree), w.dir, w.only);
            // Records the size and time of every file under ms, so a later push skips the files
            // this merge just compared or copied.
            snapshot(local(context), "");
            return copied;
        } catch (final Exception e) {
            Log.w(TAG, "saves: sync with the folder failed: " + e);
            return -1;
        }
    }

    /**
     * Merges one remote folder, docId, with one local folder, dir. Unwanted remote entries are
     * dropped first. Each wanted local entry is then matched by exact name and removed from docs,
     * so whatever is left after the first loop exists only in the folder and gets pulled. The
     * result counts files copied in either direction, subfolders included.
     */
    private static int sync(final ContentResolver resolver, final Uri tree,
                            final String docId, final File dir,
                            final int only) throws Exception {
        final Map<String, String[]> docs =
                children(resolver, tree, docId); // name -> doc id, mime, ts
        // Remote entries get the same wanted test as local ones, with the directory flag taken
        // from the mime type.
        docs.entrySet().removeIf(e -> !wanted(e.getKey(),
                DocumentsContract.Document.MIME_TYPE_DIR.equals(e.getValue()[1]),
                only));
        int copied = 0;
        final File[] local = dir.listFiles();
        // When dir cannot be listed, only the remote-only pass below runs.
        if (local != null) for (final File f : local) {
            if (!wanted(f.getName(), f.isDirectory(), only)) continue;
            // The name is removed even when nothing is copied later, so the second loop never
            // handles a name that exists on both sides. Matching is case-sensitive.
            final String[] d = docs.remove(f.getName());
            // A local folder reuses the remote document with the same name, or gets a new one.
            // When create returns null, the whole subtree is skipped.
            if (f.isDirectory()) {
                final String childId;
                if (d != null) childId = d[0];
                else childId = create(resolver, tree, docId,
                        DocumentsContract.Document.MIME_TYPE_DIR, f.getName());
                if (childId != null)
                    copied += sync(resolver, tree, childId, f, ALL);
            } else if (d == null) { // only here: pushed
                // When create returns null, nothing is written or counted.
                final String childId = create(resolver, tree, docId,
                        "application/octet-stream", f.getName());
                if (childId != null) {
                    write(resolver, DocumentsContract.buildDocumentUriUsingTree(
                            tree, childId), f);
                    copied++;
                }
            } else if (!DocumentsContract.Document.MIME_TYPE_DIR.equals(d[1])) {
                // d[2] is the provider's last-modified time in milliseconds, stored as text by
                // children.
                final long remote = Long.parseLong(d[2]);
                // Example: remote 10000 and local 7000 gives 10000 > 9000, so the file is pulled.
                // Local 13000 gives 13000 > 12000, so it is pushed. Local 9000 is within 2000 in
                // both directions, so nothing happens and nothing is counted.
                if (remote > f.lastModified() + 2000) { // folder's is newer: pulled
                    // read sets the local time to the remote one, so the next merge finds the two
                    // within tolerance.
                    read(resolver, DocumentsContract.buildDocumentUriUsingTree(
                            tree, d[0]), f, remote);
                } else if (f.lastModified() > remote + 2000) {
                    write(resolver, DocumentsContract.buildDocumentUriUsingTree(
                            tree, d[0]), f);
                } else {
                    continue;
                }
                // Reached only after a pull or a push; the continue above skips the count.
                copied++;
            }
        }
        // What remains are wanted remote entries with no local entry of the same name.
        for (final Map.Entry<String, String[]> e : docs.entrySet()) {
            final String[] d = e.getValue();
            final File f = new File(dir, e.getKey());
            if (DocumentsContract.Document.MIME_TYPE_DIR.equals(d[1])) {
                // The new local folder is empty, so the recursive merge pulls its whole content.
                f.mkdirs();
                copied += sync(resolver, tree, d[0], f, ALL);
            } else { // only in the folder: pulled
                read(resolver, DocumentsContract.buildDocumentUriUsingTree(
                        tree, d[0]), f, Long.parseLong(d[2]));
                copied++;
            }
        }
        return copied;
    }

    /**
     * Every file in the folder overwrites the local saves, whatever the
     * timestamps. Returns the number of files copied, or -1 when the folder
     * could not be used.
     */
    static int pullAll(final Context context) {
        // Unlike syncBoth, having no folder returns -1 here.
        final Uri tree = tree(context);
        if (tree == null) return -1;
        try {
            final ContentResolver resolver = context.getContentResolver();
            tidy(context);
            final Where w = where(context, resolver, tree);
            w.dir.mkdirs();
            // Remote files overwrite local ones whatever their times. Local files with no remote
            // counterpart are not deleted.
            final int n = pullAll(resolver, tree,
                    DocumentsContract.getTreeDocumentId(tree), w.dir, w.only);
            // The old records are cleared so that only the files now on disk are recorded by the
            // snapshot below.
            synchronized (pushed) {
                pushed.clear();
            }
            snapshot(local(context), "");
            return n;
        } catch (final Exception e) {
            Log.w(TAG, "saves: loading from the folder failed: " + e);
            return -1;
        }
    }

    /**
     * Copies every wanted child of docId into dir and recurses into subfolders with ALL. The count
     * covers files only, subfolders included.
     */
    private static int pullAll(final ContentResolver resolver, final Uri tree,
                               final String docId, final File dir,
                               final int only) throws Exception {
        int n = 0;
        for (final Map.Entry<String, String[]> e :
                children(resolver, tree, docId).entrySet()) {
            final String[] d = e.getValue();
            if (!wanted(e.getKey(),
                    DocumentsContract.Document.MIME_TYPE_DIR.equals(d[1]), only))
                continue;
            // A local entry with the same name is replaced by read.
            final File f = new File(dir, e.getKey());
            if (DocumentsContract.Document.MIME_TYPE_DIR.equals(d[1])) {
                f.mkdirs();
                n += pullAll(resolver, tree, d[0], f, ALL);
            } else {
                read(resolver, DocumentsContract.buildDocumentUriUsingTree(
                        tree, d[0]), f, Long.parseLong(d[2]));
                n++;
            }
        }
        return n;
    }

    /**
     * The local files as last synced or copied, keyed by path relative to
     * the ms folder, with "length:mtime".
     */
    private static final Map<String, String> pushed = new HashMap<>();

    /**
     * Records "length:mtime" for every file below dir, keyed by rel followed by "/" and each name.
     * Starting from "" gives keys such as "/PSP/SAVEDATA/x". Entries for files that no longer
     * exist are left in the map.
     */
    private static void snapshot(final File dir, final String rel) {
        final File[] kids = dir.listFiles();
        if (kids == null) return;
        for (final File f : kids) {
            // push and changedUnder build keys the same way, which is what lets their lookups
            // match.
            final String r = rel + "/" + f.getName();
            if (f.isDirectory()) snapshot(f, r);
            else synchronized (pushed) {
                // Example: a 1024-byte file with mtime 5000 is stored as "1024:5000".
                pushed.put(r, f.length() + ":" + f.lastModified());
            }
        }
    }

    /**
     * Copies the local saves that changed since they were last recorded to
     * the folder, one way. Returns the number of files copied.
     */
    static int push(final Context context) {
        final Uri tree = tree(context);
        if (tree == null) return 0;
        try {
            final ContentResolver resolver = context.getContentResolver();
            // push neither tidies nor creates folders. If the mapped local folder does not exist,
            // nothing is copied.
            final Where w = where(context, resolver, tree);
            if (!w.dir.isDirectory()) return 0;
            // The path relative to ms, so the keys match those that snapshot writes from ms with
            // "". For example, ms/PSP/SAVEDATA gives "/PSP/SAVEDATA", and ms itself gives "".
            final String rel = w.dir.getAbsolutePath()
                    .substring(local(context).getAbsolutePath().length())
                    .replace('\\', '/');
            return push(resolver, tree, DocumentsContract.getTreeDocumentId(
                    tree), w.dir, rel, w.only);
        } catch (final Exception e) {
            Log.w(TAG, "saves: copying to the folder failed: " + e);
            return 0;
        }
    }

    /**
     * One-way copy of changed files below dir into the remote folder docId. The remote listing is
     * fetched only when the first entry needs it, so a folder without changes costs no provider
     * query.
     */
    private static int push(final ContentResolver resolver, final Uri tree,
                            final String docId, final File dir,
                            final String rel, final int only)
            throws Exception {
        final File[] kids = dir.listFiles();
        if (kids == null) return 0;
        Map<String, String[]> remote = null;
        int copied = 0;
        for (final File f : kids) {
            if (!wanted(f.getName(), f.isDirectory(), only)) continue;
            final String r = rel + "/" + f.getName();
            if (f.isDirectory()) {
                // Folders with no changed file below them are skipped without listing or creating
                // anything remote.
                if (!changedUnder(f, r)) continue;
                if (remote == null)
                    remote = children(resolver, tree, docId);
                final String[] d = remote.get(f.getName());
                // Reuses the remote folder with this name or creates it; when create returns null,
                // the subtree is skipped.
                String childId = d != null ? d[0] : create(resolver, tree,
                        docId, DocumentsContract.Document.MIME_TYPE_DIR,
                        f.getName());
                if (childId != null)
                    copied += push(resolver, tree, childId, f, r, ALL);
            } else {
                final String sig = f.length() + ":" + f.lastModified();
                synchronized (pushed) {
                    // A file with no record has a null entry here, never equal to sig, so it
                    // always counts as changed.
                    if (sig.equals(pushed.get(r))) continue;
                }
                // skip files written in the last 1.5 s; they may still be
                // being written
                if (System.currentTimeMillis() - f.lastModified() < 1500L)
                    continue;
                // Files skipped for being too recent get no record, so a later push retries them.
                if (remote == null)
                    remote = children(resolver, tree, docId);
                // A remote file with this name is overwritten whatever its time, because push does
                // not compare timestamps.
                final String[] d = remote.get(f.getName());
                String childId = d != null ? d[0] : create(resolver, tree,
                        docId, "application/octet-stream", f.getName());
                if (childId != null) {
                    write(resolver, DocumentsContract.buildDocumentUriUsingTree(
                            tree, childId), f);
                    // The recorded sig was taken before the write. If the file changed meanwhile,
                    // its new signature differs and the next push copies it again.
                    synchronized (pushed) {
                        pushed.put(r, sig);
                    }
                    copied++;
                }
            }
        }
        return copied;
    }

    /**
     * Returns true as soon as any file at any depth has no record or a different "length:mtime";
     * an empty or unlistable folder gives false. It does not apply wanted, so a changed junk file
     * also makes a folder count as changed.
     */
    private static boolean changedUnder(final File dir, final String rel) {
        final File[] kids = dir.listFiles();
        if (kids == null) return false;
        for (final File f : kids) {
            final String r = rel + "/" + f.getName();
            if (f.isDirectory()) {
                if (changedUnder(f, r)) return true;
            } else synchronized (pushed) {
                final String sig = f.length() + ":" + f.lastModified();
                if (!sig.equals(pushed.get(r))) return true;
            }
        }
        return false;
    }

    /** name -> {document id, mime type, last modified} */
    private static Map<String, String[]> children(
            final ContentResolver resolver, final Uri tree, final String docId) {
        // Maps each display name to {document id, mime type, last modified as text}. Rows without
        // a name are skipped, and for a repeated name the last row read wins.
        final Map<String, String[]> out = new HashMap<>();
        final Uri uri = DocumentsContract.buildChildDocumentsUriUsingTree(
                tree, docId);
        try (Cursor c = resolver.query(uri, new String[]{
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_LAST_MODIFIED
        }, null, null, null)) {
            // A null cursor leaves the map empty.
            while (c != null && c.moveToNext()) {
                if (c.getString(1) == null) continue;
                // The time is kept as text so one String array can hold all three values; sync and
                // pullAll parse it back with Long.parseLong.
                out.put(c.getString(1), new String[]{
                        c.getString(0), c.getString(2),
                        String.valueOf(c.getLong(3))});
            }
        }
        return out;
    }

    /**
     * Returns the new document's id, or null when createDocument returns null, which every caller
     * treats as "skip this entry".
     */
    private static String create(final ContentResolver resolver, final Uri tree,
                                 final String parentId, final String mime,
                                 final String name) throws Exception {
        final Uri parent = DocumentsContract.buildDocumentUriUsingTree(
                tree, parentId);
        final Uri made = DocumentsContract.createDocument(resolver, parent,
                mime, name);
        return made == null ? null : DocumentsContract.getDocumentId(made);
    }

    private static void write(final ContentResolver resolver, final Uri uri,
                              final File file) throws Exception {
        // Mode "wt" truncates, so a shorter local file leaves no old bytes at the end of the
        // remote document.
        try (InputStream in = new FileInputStream(file);
             OutputStream out = resolver.openOutputStream(uri, "wt")) {
            final byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        }
    }

    private static void read(final ContentResolver resolver, final Uri uri,
                             final File file, final long lastModified)
            throws Exception {
        // Creates the parent folders so the temporary file can be opened.
        file.getParentFile().mkdirs();
        // The content goes to name.part first, so a failed copy never leaves a half-written save
        // under the real name.
        final File tmp = new File(file.getParentFile(), file.getName() + ".part");
        try (InputStream in = resolver.openInputStream(uri);
             OutputStream out = new FileOutputStream(tmp)) {
            final byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        }
        // If the plain rename fails, the existing target is deleted and the rename is tried again.
        if (!tmp.renameTo(file)) { // replace an existing file
            file.delete();
            tmp.renameTo(file);
        }
        // Copying the remote time onto the file keeps the two sides within tolerance for the next
        // merge. A value of 0 or less keeps the time of the write.
        if (lastModified > 0) file.setLastModified(lastModified);
    }

}
