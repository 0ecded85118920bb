package com.cylenex.dropsync;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * First step of the first-time setup: explains what comes next.
 */
public class FirstTimeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.firsttime);
    }

    public void doOK(View clicked) {
        setResult(RESULT_OK);
        finish();
    }
}
