package com.elronex.mhfu;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands the crash-log .zip to another app by a content:// uri. It serves
 * files by bare name out of dir() only, read-only, so a crafted uri can reach
 * nothing else.
 */
public final class CrashProvider extends ContentProvider {
  /**
   * share() builds its uris from this, so both sides use the same authority.
   */
  static String authority(Context c) { return c.getPackageName() + ".crashlog"; }

  /** where the shareable .zips are made */
  static File dir(Context c) { return new File(c.getCacheDir(), "share"); }

  private File fileOf(Uri uri) throws FileNotFoundException {
    String name = uri.getLastPathSegment();
    // Names with a "/" or a leading "." are refused, so ".." and hidden names never resolve.
    if (name == null || name.contains("/") || name.startsWith("."))
      throw new FileNotFoundException();
    File f = new File(dir(getContext()), name);
    // Only an existing regular file in dir() is served.
    if (!f.isFile()) throw new FileNotFoundException(name);
    return f;
  }

  @Override public boolean onCreate() { return true; }

  /**
   * The query gives one row of name and size, or an empty cursor for an unknown name.
   */
  @Override public Cursor query(Uri uri, String[] p, String s,
                                String[] a, String o) {
    MatrixCursor c = new MatrixCursor(new String[]{ OpenableColumns.DISPLAY_NAME,
                                                    OpenableColumns.SIZE });
    try {
      File f = fileOf(uri);
      c.addRow(new Object[]{ f.getName(), f.length() });
    } catch (FileNotFoundException ignore) { /* empty cursor: no such file */ }
    return c;
  }
  @Override public String getType(Uri uri) { return "application/zip"; }
  /**
   * The file is always opened read-only, whatever mode is asked for.
   */
  @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
      throws FileNotFoundException { return ParcelFileDescriptor.open(fileOf(uri),
                                                    ParcelFileDescriptor.MODE_READ_ONLY); }
  /**
   * Insert, delete and update change nothing.
   */
  @Override public Uri insert(Uri u, ContentValues v) { return null; }
  @Override public int delete(Uri u, String s, String[] a) { return 0; }
  @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
