/*
 * Shows a splash layout for the build's brand, then after three seconds opens the server list and
 * closes itself.
 */
package com.lorvilio.dguard_android.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.lorvilio.dguard_android.BuildConfig;
import com.lorvilio.dguard_android.R;
import com.lorvilio.dguard_android.activitys.server.ServerListActivity_;

public class SplashScreen extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int resource;
        // The layout is chosen by BuildConfig.application; this build sets it to "alltech", so the
        // generic splash layout is used.
        if (BuildConfig.application.equals("dguard")) {
            resource = R.layout.activity_splash_main_dguard;
        } else {
            resource = R.layout.activity_splash;
        }
        setContentView(resource);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashScreen.this, ServerListActivity_.class);
                // FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing server-list
                // instance, and finish() keeps Back from returning to the splash.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        }, 3000);
    }
}
