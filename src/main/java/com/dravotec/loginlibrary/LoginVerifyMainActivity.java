package com.dravotec.loginlibrary;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Verification of an account that signed up without phone or e-mail: choose one, then its code.
 */
public class LoginVerifyMainActivity extends LoginBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_verify_main);

        findViewById(R.id.phoneLinearLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startVerify(LoginPhoneActivity.class);
            }
        });
        findViewById(R.id.emailLinearLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startVerify(LoginEmailActivity.class);
            }
        });
    }

    private void startVerify(Class<?> screen) {
        Intent intent = new Intent(this, screen);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("IS_VERIFY_MODE", true);
        startActivityForResult(intent, 96);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 96 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
