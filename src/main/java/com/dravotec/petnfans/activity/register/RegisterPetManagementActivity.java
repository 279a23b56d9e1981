/*
 * Pet management screen used during registration, reusing PetManagementActivity with the my-pet
 * title and replacing its options menu with the registration menu. It records start-trace
 * timestamps in onCreate, onStart and onResume.
 */
package com.dravotec.petnfans.activity.register;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.petmanagement.PetManagementActivity;

public class RegisterPetManagementActivity extends PetManagementActivity {
	public RegisterPetManagementActivity() {
		super(R.string.silde_menu_title_my_pet);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppStartTrace.setLauncherActivityOnCreateTime(RegisterPetManagementActivity.class.getName());
		// Set before super.onCreate, so the flag is already true while the parent's onCreate runs.
		menuVisible = true;
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.register_pet_menu, menu);
		// Once the pet list has at least one row and menuVisible is true, the skip item is
		// relabelled finish; only its title changes and it keeps its id.
		if (((ListView) findViewById(R.id.pet_management_listview)).getCount() > 0 && menuVisible) {
			MenuItem skip = menu.findItem(R.id.register_menu_skip);
			skip.setTitle(R.string.common_finish);
		}
		return true;
	}

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime(RegisterPetManagementActivity.class.getName());
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime(RegisterPetManagementActivity.class.getName());
        super.onStart();
    }
}
