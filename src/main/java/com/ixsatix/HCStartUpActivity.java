/*
 * Splash screen that shows its layout and, after 2000 ms on a main-thread handler, opens the tab
 * screen and finishes itself.
 */
package com.ixsatix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class HCStartUpActivity extends Activity {

    private Handler handler;

    private Runnable videoActivity = new Runnable() {
        @Override
        public void run() {
            startActivity(new Intent(getApplicationContext(), HCTabActivity.class));
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hc_splash_activity);
        handler = new Handler();
        handler.postDelayed(videoActivity, 2000);
    }

    @Override
    public void onBackPressed() {
        // Removing the pending runnable stops the tab screen from opening after the user has
        // backed out of the splash.
        handler.removeCallbacks(videoActivity);
        super.onBackPressed();
    }
}
