/*
 * Minimal activity with an empty title that shows the launch layout and reports its create, start
 * and resume times to the performance-trace library before each base callback.
 */
package com.dravotec.petnfans.activity;

import android.os.Bundle;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.dravotec.petnfans.R;

public class TestActivity extends BaseActivity {
    int counter = 0;

    public TestActivity() {
        // Passes an empty string as the title to the base activity.
        super("");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.dravotec.petnfans.activity.TestActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.dravotec.petnfans.activity.TestActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.dravotec.petnfans.activity.TestActivity");
        super.onStart();
    }
}
