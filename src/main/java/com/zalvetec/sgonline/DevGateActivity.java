package com.zalvetec.sgonline;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

/**
 * Blocks the app while Developer options are on: the player can open the developer settings to
 * switch them off, or exit. Once they are off the screen lets go into a fresh start.
 */
public class DevGateActivity extends ShreeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_gate);
        ((TextView) findViewById(R.id.tv_devgate_id)).setText(getString(R.string.dev_gate_device, DevGate.deviceId(this)));
        findViewById(R.id.btn_devgate_settings).setOnClickListener(new DevGateClickListener(this, 0));
        findViewById(R.id.btn_devgate_exit).setOnClickListener(new DevGateClickListener(this, 1));
        // Back leaves the app, not just this screen.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finishAffinity();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (DevGate.devOptionsOn(this)) return;
        startActivity(new Intent(this, SplashActivity.class));
        finish();
    }

    /** Opens the developer settings (the general settings where that screen is missing). */
    static void onConfirmClicked(DevGateActivity a, View v) {
        try {
            a.startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
        } catch (Exception e) {
            a.startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }

    static void onCancelClicked(DevGateActivity a, View v) {
        a.finishAffinity();
    }
}
