/*
 * Reuses the registration profile form as an edit screen for the signed-in user. The constructor
 * passes the personal-info title to the parent and sets the inherited flags to edit mode for an
 * existing user. The form logic stays in the parent, and this class adds the send menu and the
 * start-up trace hooks.
 */
package com.dravotec.petnfans.activity.user;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.register.RegisterProfileInfoActivity;

public class UserProfileActivity extends RegisterProfileInfoActivity {

    public UserProfileActivity() {
        super(R.string.silde_menu_title_personal_info);
        // Both flags are set in the constructor, so they already hold when the inherited onCreate
        // runs.
        editMode = true;
        isNewUser = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.dravotec.petnfans.activity.user.UserProfileActivity");
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.base_send_menu, menu);
        // Returning true makes the inflated send menu appear in the action bar.
        return true;
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.dravotec.petnfans.activity.user.UserProfileActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.dravotec.petnfans.activity.user.UserProfileActivity");
        super.onStart();
    }

}
