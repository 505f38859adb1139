package com.elronex.mhfu;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    @Test
    public void withNoGameFilesTheLauncherAsksForTheFolder() {
        Robolectric.buildActivity(SetupActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Game files", shadowOf(dialog).getTitle().toString());
        assertEquals("Choose the folder that has your Monster Hunter Freedom Unite disc image (.iso).",
                shadowOf(dialog).getMessage().toString());
    }
}
