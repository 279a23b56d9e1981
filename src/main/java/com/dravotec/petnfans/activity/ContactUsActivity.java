package com.dravotec.petnfans.activity;

import android.os.Bundle;

import com.dravotec.petnfans.R;

/**
 * The "Contact us" page.
 */
public class ContactUsActivity extends BaseActivity {

    public ContactUsActivity() {
        super(R.string.activity_contact_us_title);
        showHomeAsUp = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
    }
}
