package com.elronex.mhfu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Toast;

import com.elronex.mhfu.host.FolderProvider;
import com.elronex.mhfu.host.Host;
import com.elronex.mhfu.host.WebStandIn;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the launcher, SetupActivity, on Robolectric with the stand-ins and prints what
 * the screen shows. -Dfolder=DIR answers the folder picker with DIR (through the document
 * provider stand-in), -Dsaves=DIR (or no, for "Not now") the save folder offer, and
 * -Dcall=METHOD calls that public menu method of the game screen once it runs, as the engine's
 * menu does (-Dcall=CheatsDialog.show for the cheats).
 * Run it with: mvn -q test -Dtest=Start [-Dfolder=DIR] [-Dsaves=DIR|no] [-Dcall=METHOD]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private final Set<Object> shown = new HashSet<>();
    private int toasts;

    @Test
    public void run() throws Exception {
        String folder = System.getProperty("folder");
        String saves = System.getProperty("saves");
        FolderProvider.install(new File("/"));
        WebStandIn.install();
        Activity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        boolean picked = false;
        while (true) {
            Host.settle();
            show();
            Intent next = shadowOf(setup).peekNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && MhfuActivity.class.getName().equals(next.getComponent().getClassName())) {
                System.out.println("== " + MhfuActivity.class.getSimpleName() + " started");
                game(next);
                return;
            }
            AlertDialog d = Host.dialog();
            if (d == null || !d.isShowing())
                break;
            if (folder != null && !picked && Host.title(d).equals("Game files")
                    && d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString().equals("Choose folder")) {
                // The user chooses the folder with the game files.
                Host.press(d, "Choose folder");
                System.out.println("== the folder picker: " + folder);
                Host.pick(setup, new File(folder).getAbsoluteFile());
                picked = true;
            } else if (saves != null && Host.title(d).equals("Where to keep your saves")) {
                if (saves.equals("no")) {
                    System.out.println("== Not now");
                    Host.press(d, "Not now");
                } else {
                    Host.press(d, "Choose folder");
                    System.out.println("== the folder picker: " + saves);
                    Host.pick(setup, new File(saves).getAbsoluteFile());
                }
            } else
                break;
        }
        System.out.println("== waiting for the user");
    }

    /** The game screen, and the menu method the engine would call. */
    private void game(Intent intent) throws Exception {
        MhfuActivity game = Robolectric.buildActivity(MhfuActivity.class, intent).setup().get();
        System.out.println("libraries: " + String.join(", ", game.getLibraries())
                + "; orientation: " + game.getRequestedOrientation());
        String call = System.getProperty("call");
        if (call == null)
            return;
        System.out.println("== the engine calls " + call + "()");
        if (call.equals("CheatsDialog.show"))
            CheatsDialog.show(game);
        else
            MhfuActivity.class.getMethod(call).invoke(game);
        Host.settle();
        show();
    }

    private void show() {
        AlertDialog d = Host.dialog();
        if (d != null && d.isShowing() && shown.add(d))
            System.out.println("[dialog] " + Host.title(d) + "\n  " + Host.message(d).replace("\n", "\n  "));
        for (; toasts < Host.toasts().size(); toasts++) {
            Toast t = Host.toasts().get(toasts);
            System.out.println("[toast] " + Host.text(t));
        }
    }
}
