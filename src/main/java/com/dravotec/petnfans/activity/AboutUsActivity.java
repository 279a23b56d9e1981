package com.dravotec.petnfans.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.dravotec.petnfans.R;

/**
 * The "About us" page: the app's name and version and a few words about it.
 */
public class AboutUsActivity extends BaseActivity {

    public AboutUsActivity() {
        super(R.string.activity_about_us_title);
        showHomeAsUp = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.activity_about_us_textview_version)).setText(getString(R.string.activity_about_us_version, version));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
