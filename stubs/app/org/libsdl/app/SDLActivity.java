/*
 * Stand-in for SDL's Java side (org.libsdl.app.SDLActivity), which no package registry serves.
 * It does what MhfuActivity relies on: loads the libraries that getLibraries() names (a missing
 * one, as every one is here, is logged), shows a plain view where the game would draw, and calls
 * setOrientationBis once, as the engine does when its window opens. It draws nothing.
 */
package org.libsdl.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

public class SDLActivity extends Activity {
    /** The native libraries to load, in order. */
    protected String[] getLibraries() {
        return new String[] {"SDL3", "main"};
    }

    /** Called when the game's window asks for a size and orientation. */
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String library : getLibraries()) {
            try {
                System.loadLibrary(library);
            } catch (UnsatisfiedLinkError | SecurityException e) {
                Log.w("SDL", "cannot load library " + library + ": " + e.getMessage());
            }
        }
        View surface = new View(this);
        surface.setBackgroundColor(Color.BLACK);
        setContentView(surface);
        // The engine's window opens at the PSP's screen size.
        setOrientationBis(480, 272, false, "");
    }
}
