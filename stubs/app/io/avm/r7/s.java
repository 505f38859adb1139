/*
 * Stand-in for outside code (io.avm.r7.s) that no package registry serves and whose work nothing
 * in the project shows: g does nothing.
 */
package io.avm.r7;

import android.app.Activity;

public final class s {
    private s() {}

    public static void g(Activity activity) {
    }
}
