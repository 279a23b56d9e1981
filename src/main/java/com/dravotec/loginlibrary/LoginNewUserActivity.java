/*
 * Screen for new users. It shows the terms text and offers to create an account, which opens
 * LoginUserNameActivity for request code 96, or to go back, which just finishes. A RESULT_OK from
 * that child is passed on with setResult and finish so the whole login chain closes, and
 * transitions are suppressed on pause.
 */
package com.dravotec.loginlibrary;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.dravotec.loginlibrary.utils.ServerConfig;

public class LoginNewUserActivity extends LoginBaseActivity {

    TextView termsTextView;
    private ImageView logoImage;
    private ImageView backgroundImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.dravotec.loginlibrary.LoginNewUserActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_new_user);

        backgroundImage = (ImageView)findViewById(R.id.bg);
        logoImage = (ImageView)findViewById(R.id.loginLogoImageView);
        // Same app id 3 branding as the other login screens, here also swapping the logo.
        if (ServerConfig.getAppId(context) == 3) {
            backgroundImage.setImageResource(R.drawable.login_bg_petble);
            logoImage.setImageResource(R.drawable.loginlogo_petble);
            ((TextView)findViewById(R.id.createNewUserTextView))
                    .setTextColor(Color.parseColor("#00C1EC"));
        }

        // find views
        findViewById(R.id.createnewLinearLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginNewUserActivity.this,
                        LoginUserNameActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivityForResult(intent, 96);
            }
        });
        findViewById(R.id.alreadyLinearyLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing returns to whichever screen started this one, with no result set.
                LoginNewUserActivity.this.finish();
            }
        });

        termsTextView = (TextView) findViewById(R.id.termsTextView);
        // The string resource holds HTML; Html.fromHtml turns it into styled text, and
        // LinkMovementMethod makes its links respond to taps.
        termsTextView.setText(Html.fromHtml(getString(R.string.login_terms_and_conditions)));
        termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Clearing the pending transition removes the exit animation when this screen leaves.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // anim
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other results, such as back from the username screen, keep this screen open.
        if (requestCode == 96 && resultCode == RESULT_OK) {
            // close all loginactivities
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.dravotec.loginlibrary.LoginNewUserActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.dravotec.loginlibrary.LoginNewUserActivity");
        super.onStart();
    }

}
