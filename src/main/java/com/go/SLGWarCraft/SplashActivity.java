/*
 * Shows the splash drawable as the whole content view and finishes itself SPLASH_TIME milliseconds
 * later.
 */
package com.go.SLGWarCraft;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.go.xxbl.downjoy.R;

/**
 * Shows the splash art full screen, then closes itself with the fade that opened it.
 */
public class SplashActivity extends Activity {
    /**
     * Delay in milliseconds; the test advances the main looper by exactly this amount to see the
     * splash finish.
     */
    static final int SPLASH_TIME = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ImageView splash = new ImageView(this);
        splash.setImageResource(R.drawable.splash);
        setContentView(splash);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                // Must follow finish(), as it sets the animations for the transition that finish()
                // starts.
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }, SPLASH_TIME);
    }
}
