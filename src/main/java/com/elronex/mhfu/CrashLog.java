package com.elronex.mhfu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The crash log: folded and shortened for the clipboard, or shared whole as
 * a .zip.
 */
final class CrashLog {
  private CrashLog() {}

  /** the latest crash log */
  static File file(Context c) {
    return new File(c.getExternalFilesDir(null), "crash-latest.log");
  }

  private static String readAll(File f) throws Exception {
    try (InputStream in = new FileInputStream(f)) {
      // Reading stops at 64 MiB (64 << 20 bytes); a longer log is read only up to that size.
      int max = (int)Math.min(f.length(), 64L << 20);
      byte[] buf = new byte[max];
      int n = 0;
      // read() may return fewer bytes than asked for, so this loops until the buffer is full or
      // the stream ends.
      for (int got; n < buf.length && (got = in.read(buf, n, buf.length - n)) > 0;) n += got;
      return new String(buf, 0, n, "UTF-8");
    }
  }

  /**
   * Collapses a block of 1 to 4 lines repeated at least three times in a row
   * into two copies and a note of how many more times it came.
   */
  static String fold(String text) {
    // The -1 limit keeps trailing empty lines, so joining gives the text back when nothing folds.
    String[] a = text.split("\n", -1);
    List<String> out = new ArrayList<String>(a.length);
    int i = 0;
    while (i < a.length) {
      int period = 0, reps = 0;
      // Only blocks of 1 to 4 lines are tried, and only while two copies still fit. The long casts
      // keep the bounds from overflowing int.
      for (int L = 1; L <= 4 && i + (long) 2*L <= a.length; ++L) {
        // how many times the block of L lines from i repeats
        int n = 1;
        while (i + (long)(n + 1)*L <= a.length) {
          boolean same = true;
          for (int j = 0; same && j < L; ++j)
            same = a[i + j].equals(a[i + n*L + j]);
          if (!same) break;
          ++n;
        }
        // Fewer than three copies in a row are left as they are.
        if (n < 3) continue;
        // the period that covers the most lines wins
        if (n*L > Math.max(reps, 1)*period) { period = L; reps = n; }
      }
      if (period > 0) {
        // keep two copies and note the rest
        for (int s = 0; s < 2; ++s)
          for (int j = 0; j < period; ++j) out.add(a[i + s*period + j]);
        // Ten copies of one line become two copies and "8 more times".
        out.add("    [... the " + (period == 1 ? "line" : period + " lines")
            + " above, " + (reps - 2) + " more times ...]");
        i += reps*period;
      } else out.add(a[i++]);
    }
    return String.join("\n", out);
  }

  /** the longest text put on the clipboard */
  private static final int MAX_CHARS = 55000;

  /** the folded log for the clipboard, shortened to MAX_CHARS; null when there
      is no log */
  static String text(Context c) {
    File f = file(c);
    // A missing or empty log gives null, the same as no log.
    if (!f.isFile() || f.length() == 0) return null;
    try {
      String log = fold(readAll(f));
      if (log.length() <= MAX_CHARS) return log;
      // too long: keep a short head up to the first blank line, and the tail
      String head = "";
      int cut = log.indexOf("\n\n");
      // The head is kept only when the first blank line falls within 1000 characters.
      if (cut > 0 && cut < 1000) head = log.substring(0, cut + 2);
      // The tail is MAX_CHARS minus the head, so head and tail total MAX_CHARS, plus the note. A
      // 300-character head leaves the last 54700.
      return head + "[... the start of the log is left out: Share sends all of"
          + " it as a .zip ...]\n" + log.substring(log.length() - (MAX_CHARS - head.length()));
    } catch (Exception e) {
      // A log that cannot be read is treated as no log.
      return null;
    }
  }

  static void copy(Context c, String text) {
    ((ClipboardManager)c.getSystemService(Context.CLIPBOARD_SERVICE))
        .setPrimaryClip(ClipData.newPlainText("MHFU crash log", text));
    Toast.makeText(c, "Crash log copied: paste it into your report.", Toast.LENGTH_LONG).show();
  }

  /**
   * Zips the crash log and the previous run's log and offers the .zip to
   * other apps.
   */
  static void share(Activity act) {
    try {
      File dir = CrashProvider.dir(act);
      // old zips are removed first
      dir.mkdirs();
      // Clearing the folder leaves only the newest zip in the cache.
      File[] olds = dir.listFiles();
      if (olds != null) for (File old : olds) old.delete();
      // The name takes its time from the log's last change, not from now.
      String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss",
          Locale.US).format(new Date(file(act).lastModified()));
      File zip = new File(dir, "mhfu-crash-" + stamp + ".zip");
      try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
        File base = act.getExternalFilesDir(null);
        for (String n : new String[]{ "crash-latest.log", "run-prev.log" }) {
          File f = new File(base, n);
          // A missing log is left out, so the zip may hold one entry or none.
          if (!f.isFile()) continue;
          z.putNextEntry(new ZipEntry(n));
          try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[65536];
            for (int got; (got = in.read(buf)) > 0;) z.write(buf, 0, got);
          }
          z.closeEntry();
        }
      }
      // The last path segment is the bare zip name that CrashProvider looks up in dir().
      Uri uri = Uri.parse("content://" + CrashProvider.authority(act) + "/" + zip.getName());
      Intent send = new Intent(Intent.ACTION_SEND).setType("application/zip")
          .putExtra(Intent.EXTRA_SUBJECT, "MHFU Recomp crash log")
          .putExtra(Intent.EXTRA_STREAM, uri)
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      // the read grant goes with the clip data
      send.setClipData(ClipData.newRawUri("crash log", uri));
      act.startActivity(Intent.createChooser(send, "Send the crash log (.zip)"));
    } catch (Exception e) {
      Toast.makeText(act, "Could not make the .zip: " + e.getMessage(),
                     Toast.LENGTH_LONG).show();
    }
  }

  /** shows title and message with Copy and Share for the crash log; onDone
      runs when it closes, or at once when there is no log */
  static void offer(Activity act, String title, String message, Runnable onDone) {
    // The log is read once here; Copy puts this text on the clipboard, even if the file changes
    // later.
    String log = text(act);
    if (log == null) {
      Toast.makeText(act, "No crash log yet.", Toast.LENGTH_SHORT).show();
      if (onDone != null) onDone.run();
      return;
    }
    new AlertDialog.Builder(act, android.R.style.Theme_DeviceDefault_Dialog_Alert)
        .setTitle(title)
        .setMessage(message + "\n\nCopy puts a shortened log on the clipboard;"
            + " Share sends the whole log as a .zip, to attach to a GitHub issue.")
        .setPositiveButton("Copy", (d, i) -> copy(act, log))
        .setNeutralButton("Share .zip", (d, i) -> share(act))
        .setNegativeButton("Close", null)
        .setOnDismissListener(d -> { if (onDone != null) onDone.run(); })
        .show();
  }
}
