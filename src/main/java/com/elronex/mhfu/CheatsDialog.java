/*
 * Shows this game's cheats from its CWCheat .ini as a dialog of checkboxes and headings, and can
 * rebuild that file from a downloaded database. load reads the file through lines(), keeps only
 * blocks whose _S line names this game, and records each cheat's line index. A toggle rereads the
 * file, rewrites that one line's state digit and saves it through write. The download runs on its
 * own thread, passes the text to importText, and then reloads the list and refreshes the adapter
 * on the UI thread.
 */
package com.elronex.mhfu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The cheats dialog: lists the cheats of this game's block in its CWCheat
 * .ini file and turns them on and off, keeping the file in CWCheat's format.
 */
final class CheatsDialog {
  /** where "Get the list" downloads the CWCheat Database Plus from */
  private static final String DB_URL =
      "https://cheats.example/CWCheat-Database-Plus-/master/cheat.db";

  private CheatsDialog() {}

  /** the game's cheat .ini */
  static File file(Activity act) {
    // The path sits under the app's external files dir, as root/cheats/<gameId>.ini for the
    // current region.
    return new File(act.getExternalFilesDir(null),
                    "root/cheats/" + Region.now().gameId + ".ini");
  }

  /** the file's lines, with CR endings stripped and no trailing empty line */
  static List<String> lines(File f) {
    List<String> out = new ArrayList<String>();
    // A missing file gives an empty list, so load finds no cheats and importText carries no cheat
    // over as on.
    if (!f.exists()) return out;
    try {
      String txt = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
      // The -1 limit keeps empty pieces, so blank lines keep their place and indices match the
      // file's lines; "a\r\nb\n" gives "a", "b", "" and the trailing "" is dropped below.
      for (String l : txt.split("\n", -1)) {
        if (l.endsWith("\r")) l = l.substring(0, l.length() - 1);
        out.add(l);
      }
      if (!out.isEmpty() && out.get(out.size()-1).isEmpty()) out.remove(out.size()-1);
    } catch (Exception ignore) {}
    return out;
  }

  /**
   * Creates the folder first and ends every line with '\n', so a list from lines() is written back
   * line for line, with CR endings gone.
   */
  static void write(File f, List<String> out) throws Exception {
    f.getParentFile().mkdirs();
    StringBuilder sb = new StringBuilder();
    for (String l : out) sb.append(l).append('\n');
    try (FileOutputStream os = new FileOutputStream(f)) {
      os.write(sb.toString().getBytes(StandardCharsets.UTF_8));
    }
  }

  /**
   * A plain substring test that matches anywhere in the _S line.
   */
  private static boolean ours(String s) {
    // matches the dashed id or the plain one
    return s.contains(Region.now().gameIdDash) || s.contains(Region.now().gameId);
  }

  /**
   * line is an index into lines(f), which the toggle rewrites; header rows get no checkbox;
   * writesCode makes the checkbox disabled.
   */
  static final class Cheat {
    String name; boolean on; int line; boolean header; boolean writesCode;
  }

  /** the cheats in this game's blocks of the file */
  static List<Cheat> load(File f) {
    List<Cheat> out = new ArrayList<Cheat>();
    List<String> lines = lines(f);
    // Starts true, so cheats before any _S line are shown.
    boolean mine = true;
    // cur is the open cheat's index in out, body is set by any parsed _L line, and any by a pair
    // that is not all zero.
    int cur = -1; boolean any = false, body = false;
    for (int l = 0; l < lines.size(); l++) {
      String s = lines.get(l).trim();
      // Blank, comment and other lines are skipped but still counted in l, keeping line indices
      // true.
      if (s.length() < 2 || s.charAt(0) != '_') continue;
      if (s.charAt(1) == 'S') {
        // a cheat with no codes, or only zero ones, is a heading
        if (cur >= 0) out.get(cur).header = !body || !any;
        mine = ours(s); cur = -1; continue;
      }
      if (!mine) continue;                  // another game: not ours to show
      if (s.charAt(1) == 'C' ) {
        if (cur >= 0) out.get(cur).header = !body || !any;
        Cheat c = new Cheat();
        // "_C0 Max Money" gives the name "Max Money".
        c.name = s.length() > 4 ? s.substring(4) : "";
        c.line = l;
        // "_C1" to "_C9" mean on, "_C0" off
        c.on = s.length() > 2 && s.charAt(2) >= '1' && s.charAt(2) <= '9';
        out.add(c); cur = out.size()-1; any = false; body = false;
      } else if (s.charAt(1) == 'L' && cur >= 0) {
        // "_L 0x20012345 0x00000063" splits into two tokens; Long.decode takes the 0x prefix.
        String[] op = s.substring(2).trim().split("\\s+");
        // Lines that do not parse are skipped without setting body.
        if (op.length < 2) continue;
        long hi, lo;
        try { hi = Long.decode(op[0]); lo = Long.decode(op[1]); }
        catch (NumberFormatException e) { continue; }
        if (hi != 0 || lo != 0) any = true;
        // For hi = 0x20012345, type is 2 and addr is 0x0012345, which is at least 0x4000, so if it
        // is below codeEnd the cheat is marked writesCode.
        long type = hi >>> 28, addr = hi & 0x0FFFFFFFL;
        // a write into the eboot's code
        if ((type <= 0x2 || type == 0x4 || type == 0x8)
            && addr >= 0x4000 && addr < Region.now().codeEnd) out.get(cur).writesCode = true;
        body = true;
      }
    }
    // Closes the last cheat at the end of the file.
    if (cur >= 0) out.get(cur).header = !body || !any;
    return out;
  }

  /**
   * Replaces the file with this game's cheats out of a CWCheat database text,
   * keeping on the cheats that were on before. Returns how many were taken.
   */
  static int importText(File f, String ini) throws Exception {
    // Keyed by name, so cheats that share a name share the carried-over state.
    Set<String> was = new HashSet<String>();
    for (Cheat c : load(f)) if (c.on) was.add(c.name);
    List<String> out = new ArrayList<String>();
    // The new file opens with our own _S line, so load's ours() check accepts every cheat after
    // it.
    out.add("_S " + Region.now().gameIdDash);
    out.add("_G " + Region.now().title + " [" + Region.now().tag + "]");
    int n = 0; boolean mine = false, named = false;
    // Any CR left by the split is removed by trim.
    for (String raw : ini.split("\n")) {
      String s = raw.trim();
      if (s.startsWith("_S")) {
        // only our game's blocks go in; lines before any _S count as ours
        mine = ours(s); named = true;
      } else if (!mine && named) {
        // another game's block: not ours
      } else if (s.startsWith("_C")) {
        String name = s.length() > 4 ? s.substring(4) : "";
        // Each cheat is written as off unless its name was on before; n counts them.
        out.add("_C" + (was.contains(name) ? "1" : "0") + " " + name); n++;
      } else if (s.startsWith("_L")) {
        out.add(s);
      }
      // anything else is dropped
    }
    // Throwing before write leaves the old file as it was when the text holds none of our cheats.
    if (n == 0) throw new Exception("no cheats for " + Region.now().gameIdDash + " in it");
    write(f, out);
    return n;
  }

  /** the cheats dialog: toggles each cheat and can fetch the database */
  static void show(Activity act) {
    File f = file(act);
    // A copy, so the download can clear and refill it in place.
    List<Cheat> cheats = new ArrayList<Cheat>(load(f));
    float dp = act.getResources().getDisplayMetrics().density;

    LinearLayout body = new LinearLayout(act);
    body.setOrientation(LinearLayout.VERTICAL);
    body.setPadding((int)(16*dp), 0, (int)(16*dp), 0);

    TextView note = new TextView(act);
    note.setTextSize(12);
    note.setTextColor(Color.rgb(0xBE, 0xB2, 0x9C));
    note.setText("Cheats pause while you are in a room; achievements do not unlock while one is on. Greyed out: changes the game's code, which cannot work here.");
    body.addView(note);

    TextView status = new TextView(act);
    status.setTextSize(12);
    status.setTextColor(Color.rgb(0xEC, 0xC2, 0x68));
    body.addView(status);

    ListView lv = new ListView(act);
    // The list is half the screen's height in pixels.
    body.addView(lv, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        (int)(act.getResources().getDisplayMetrics().heightPixels*0.5f)));

    BaseAdapter adapter = new BaseAdapter() {
      @Override public int getCount() { return cheats.size(); }
      @Override public Object getItem(int i) { return cheats.get(i); }
      @Override public long getItemId(int i) { return i; }
      @Override public View getView(int i, View v, ViewGroup p) {
        Cheat c = cheats.get(i);
        if (c.header) {
          TextView t = new TextView(act);
          t.setText(c.name);
          t.setTextColor(Color.rgb(0xEC, 0xC2, 0x68));
          t.setPadding(0, (int)(8*dp), 0, (int)(2*dp));
          return t;
        }
        CheckBox cb = new CheckBox(act);
        cb.setText(c.name);
        // A code-writing cheat shows unchecked even if the file has it on.
        cb.setChecked(c.on && !c.writesCode);
        cb.setEnabled(!c.writesCode);
        cb.setOnCheckedChangeListener((b, on) -> {
          // The file is read again, so c.line indexes the current lines.
          List<String> lines = lines(f);
          // only the state digit after "_C" changes
          String s = lines.get(c.line);
          int k = s.indexOf("_C");
          if (k < 0 || k + 2 >= s.length()) return;
          // With k = 0, "_C0 Max Money" becomes "_C1 Max Money".
          lines.set(c.line, s.substring(0, k+2) + (on ? '1' : '0') + s.substring(k+3));
          // c.on changes only after a write that succeeds; on failure the error shows in status.
          try { write(f, lines); c.on = on; }
          catch (Exception e) { status.setText(e.getMessage()); }
        });
        return cb;
      }
    };
    lv.setAdapter(adapter);
    status.setText(cheats.isEmpty() ? "No cheats yet: get the list."
                                    : cheats.size() + " cheats");

    AlertDialog dlg = new AlertDialog.Builder(act,
        android.R.style.Theme_DeviceDefault_Dialog_Alert)
      .setTitle("Cheats")
      .setView(body)
      .setNeutralButton("Get the list", null)
      .setNegativeButton("Close", null)
      .create();
    // The button's listener is replaced after showing, so a press keeps the dialog open instead of
    // closing it.
    dlg.setOnShowListener(d -> dlg.getButton(DialogInterface.BUTTON_NEUTRAL)
        .setOnClickListener(v -> {
          status.setText("Downloading the CWCheat Database Plus...");
          // The download and the file write run off the UI thread.
          new Thread(() -> {
            String done;
            try {
              HttpURLConnection c =
                  (HttpURLConnection)new URL(DB_URL).openConnection();
              c.setConnectTimeout(15000);
              c.setReadTimeout(30000);
              ByteArrayOutputStream db = new ByteArrayOutputStream();
              try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0;) db.write(buf, 0, n);
              }
              // When the text has no cheats for this game, importText throws and its message ends
              // up in status.
              int n = importText(f, db.toString("UTF-8"));
              done = n + " cheats for " + Region.now().gameIdDash;
            } catch (Exception e) {
              done = "Could not get the list: " + e.getMessage();
            }
            final String msg = done;
            // The list is reloaded from the file even after a failure, then the adapter is told to
            // redraw.
            act.runOnUiThread(() -> {
              cheats.clear();
              cheats.addAll(load(f));
              adapter.notifyDataSetChanged();
              status.setText(msg);
            });
          }).start();
        }));
    dlg.show();
  }
}
