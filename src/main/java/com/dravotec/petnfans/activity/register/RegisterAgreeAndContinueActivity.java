/*
 * Registration screen that passes the app-name title to BaseActivity and records start-trace
 * timestamps in onCreate, onStart and onResume, each before calling through to the superclass; it
 * sets no layout of its own.
 */
package com.dravotec.petnfans.activity.register;

import android.os.Bundle;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.BaseActivity;

public class RegisterAgreeAndContinueActivity extends BaseActivity {
	public RegisterAgreeAndContinueActivity() {
        super(R.string.app_name);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The timestamp is recorded before super.onCreate, so it marks when the callback begins.
        AppStartTrace.setLauncherActivityOnCreateTime(RegisterAgreeAndContinueActivity.class.getName());
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime(RegisterAgreeAndContinueActivity.class.getName());
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime(RegisterAgreeAndContinueActivity.class.getName());
        super.onStart();
    }
}
