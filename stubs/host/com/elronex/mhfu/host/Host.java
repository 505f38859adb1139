/*
 * Stand-in for the person at the screen, on Robolectric as the Android host: lets the app's
 * threads and main looper run, reads what the screen shows (dialogs, toasts), presses a dialog's
 * button and answers the folder picker through the FolderProvider stand-in.
 */
package com.elronex.mhfu.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public final class Host {
    private Host() {}

    /** Runs the main looper, giving the app's worker threads time, until done holds. */
    public static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the app did not get there in 20 s");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The latest dialog shown, or null. */
    public static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits until the app's worker threads have ended and what they posted has run. */
    public static void settle() {
        do {
            until(() -> !working());
            shadowOf(Looper.getMainLooper()).idle();
        } while (working());
    }

    /** Whether a thread that the app started (new Thread, so named Thread-N) still runs. */
    private static boolean working() {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.isAlive() && t.getName().matches("Thread-\\d+")
                    && t.getThreadGroup() == Thread.currentThread().getThreadGroup())
                return true;
        return false;
    }

    public static String title(AlertDialog d) {
        CharSequence t = shadowOf(d).getTitle();
        return t == null ? "" : t.toString();
    }

    public static String message(AlertDialog d) {
        CharSequence m = shadowOf(d).getMessage();
        return m == null ? "" : m.toString();
    }

    /** Presses the button of the dialog with that label, then lets the app run. */
    public static void press(AlertDialog d, String label) {
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL,
                AlertDialog.BUTTON_NEGATIVE}) {
            Button b = d.getButton(which);
            if (b != null && b.getVisibility() == Button.VISIBLE && label.equals(b.getText().toString())) {
                b.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no button " + label + " in " + title(d));
    }

    /** The text fields of a dialog's view, in order. */
    public static List<EditText> fields(AlertDialog d) {
        List<EditText> out = new ArrayList<>();
        for (View v : views(shadowOf(d).getView(), new ArrayList<>()))
            if (v instanceof EditText)
                out.add((EditText) v);
        return out;
    }

    /** Taps the view of the dialog whose text starts with start (a radio button, say). */
    public static void tap(AlertDialog d, String start) {
        for (View v : views(shadowOf(d).getView(), new ArrayList<>()))
            if (v instanceof TextView && !(v instanceof EditText)
                    && ((TextView) v).getText().toString().startsWith(start)) {
                v.performClick();
                return;
            }
        throw new AssertionError("nothing reads " + start + " in " + title(d));
    }

    /** v and every view below it, in order. */
    private static List<View> views(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                views(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** Answers the folder picker that act started with dir, or cancels it for null. */
    public static void pick(Activity act, File dir) {
        Intent asked = shadowOf(act).getNextStartedActivityForResult().intent;
        if (!Intent.ACTION_OPEN_DOCUMENT_TREE.equals(asked.getAction()))
            throw new AssertionError("not the folder picker: " + asked);
        if (dir == null)
            shadowOf(act).receiveResult(asked, Activity.RESULT_CANCELED, null);
        else
            shadowOf(act).receiveResult(asked, Activity.RESULT_OK,
                    new Intent().setData(FolderProvider.tree(dir)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the toasts shown so far. */
    public static List<Toast> toasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
    }

    public static String text(Toast t) {
        return ReflectionHelpers.getField(shadowOf(t), "text");
    }
}
