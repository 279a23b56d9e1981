/*
 * Registration phone screen that passes the register title to BaseActivity and records start-trace
 * timestamps in onCreate, onStart and onResume before calling through to the superclass.
 */
package com.dravotec.petnfans.activity.register;

import android.os.Bundle;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.BaseActivity;

public class RegisterPhoneActivity extends BaseActivity
{
	/**
	 * Public static string keys exposed for other classes; nothing in this class reads them.
	 */
	public static String phoneNumberTag = "TAGRegisterPhoneNumber";
	public static String phoneCodeTag = "TAGRegisterPhoneCode1";
	int count = 0;

	public RegisterPhoneActivity()
	{
		super( R.string.register_title );
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		AppStartTrace.setLauncherActivityOnCreateTime(RegisterPhoneActivity.class.getName());
		super.onCreate( savedInstanceState );
	}
	
    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime(RegisterPhoneActivity.class.getName());
        super.onResume();
    }
    
    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime(RegisterPhoneActivity.class.getName());
        super.onStart();
    }
}
