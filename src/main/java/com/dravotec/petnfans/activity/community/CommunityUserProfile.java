/*
 * Opens the CommunityProfile screen in user-profile mode by setting the inherited isUserProfile
 * flag, and records each lifecycle time with AppStartTrace before delegating to CommunityProfile.
 */
package com.dravotec.petnfans.activity.community;

import android.os.Bundle;

import com.google.firebase.perf.metrics.AppStartTrace;

public class CommunityUserProfile extends CommunityProfile {

    public CommunityUserProfile() {
        super();
        // Set in the constructor so the flag is already true before onCreate or any other
        // lifecycle method runs.
        isUserProfile = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.dravotec.petnfans.activity.community.CommunityUserProfile");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.dravotec.petnfans.activity.community.CommunityUserProfile");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.dravotec.petnfans.activity.community.CommunityUserProfile");
        super.onStart();
    }

}
