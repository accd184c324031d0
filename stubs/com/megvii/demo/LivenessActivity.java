/*
 * Stand-in for the vendor SDK's liveness screen, which needs a camera (a device): it closes at
 * once with no result.
 */
package com.megvii.demo;

import android.app.Activity;
import android.os.Bundle;

public class LivenessActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
