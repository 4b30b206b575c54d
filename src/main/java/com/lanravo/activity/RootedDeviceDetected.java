package com.lanravo.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.lanravo.R;

/**
 * Shown instead of Lanravo on a rooted device when the game runs against the production server:
 * matches there are for prizes, and a rooted device could tamper with the game. The only way on
 * is back to the game.
 */
public class RootedDeviceDetected extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.skz_rooted_device);
        // finish() ends only this screen, so the player lands on the activity beneath it in the
        // task.
        findViewById(R.id.skz_rooted_device_back).setOnClickListener(view -> finish());
    }
}
