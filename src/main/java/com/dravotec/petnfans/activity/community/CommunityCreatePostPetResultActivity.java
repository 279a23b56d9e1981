/*
 * Reuses the pet management screen to let the user pick a pet. It titles the screen with the
 * "please select your pet" string and turns on pickMode.
 */
package com.dravotec.petnfans.activity.community;

import android.os.Bundle;

import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.petmanagement.PetManagementActivity;

public class CommunityCreatePostPetResultActivity extends PetManagementActivity {
	public CommunityCreatePostPetResultActivity() {
		super(R.string.warning_please_select_your_pet);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		com.google.firebase.perf.metrics.AppStartTrace.setLauncherActivityOnCreateTime("com.dravotec.petnfans.activity.community.CommunityCreatePostPetResultActivity");
		super.onCreate(savedInstanceState);
		// pickMode is set only after super.onCreate returns, so anything super.onCreate does runs
		// with the prior value.
		pickMode = true;
	}
	@Override
	protected void onResume() {
		com.google.firebase.perf.metrics.AppStartTrace.setLauncherActivityOnResumeTime("com.dravotec.petnfans.activity.community.CommunityCreatePostPetResultActivity");
		super.onResume();
	}
	@Override
	protected void onStart() {
		com.google.firebase.perf.metrics.AppStartTrace.setLauncherActivityOnStartTime("com.dravotec.petnfans.activity.community.CommunityCreatePostPetResultActivity");
		super.onStart();
	}
}
