package com.elronex.mhfu;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/** Runs in its own process, so it outlives the game's process that restart()
 *  ends; once that process is gone it starts the setup screen again. */
public class RestartActivity extends Activity {
    /** How often the game's process is looked for, in ms. */
    private static final long POLL = 100L;

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        handler.post(this::startWhenGone);
    }

    private void startWhenGone() {
        if (gameAlive()) {
            handler.postDelayed(this::startWhenGone, POLL);
            return;
        }
        startActivity(new Intent(this, SetupActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
        overridePendingTransition(0, 0);
    }

    /** Whether the game's process (named after the package) still runs. */
    private boolean gameAlive() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> running = am.getRunningAppProcesses();
        if (running != null)
            for (ActivityManager.RunningAppProcessInfo p : running)
                if (p.processName.equals(getPackageName()))
                    return true;
        return false;
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
