package com.pririnor.taxiapp;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows what the meter measures and how the fare is reckoned.
 */
public class InformationActivity extends Activity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout holds all the content, so the screen keeps no state of its own.
        setContentView(R.layout.activity_information);
    }
}
