/*
 * Stand-in for outside code (com.android.support.Main) that no package registry serves and whose
 * work nothing in the project shows: Start does nothing.
 */
package com.android.support;

import android.content.Context;

public final class Main {
    private Main() {}

    public static void Start(Context context) {
    }
}
