package com.zalvetec.sgonline;

import androidx.appcompat.app.AppCompatActivity;

/** Base of the app's screens. */
public class ShreeActivity extends AppCompatActivity {

    /** Leaves this screen and goes back to the one that opened it (the game grid after "Play more"). */
    public void finishDashboard() {
        finish();
    }
}
