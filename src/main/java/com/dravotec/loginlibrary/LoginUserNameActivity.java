/*
 * Collects a non-blank name and passes it, trimmed, to LoginProfileActivity. When the profile
 * screen returns RESULT_OK, this screen returns RESULT_OK to its own caller. The next button and
 * the keyboard action both go through goToProfile, which checks the name again.
 */
package com.dravotec.loginlibrary;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.dravotec.loginlibrary.utils.MessageHelper;
import com.dravotec.loginlibrary.utils.ServerConfig;

public class LoginUserNameActivity extends LoginBaseActivity
{
    private EditText nameEditText;
    private FrameLayout nextButton;
    private ImageView backgroundView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.dravotec.loginlibrary.LoginUserNameActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_user_name);

        backgroundView = (ImageView) findViewById(R.id.bg);
        // For app id 3, the background and the next label switch to the alternative theme.
        if(ServerConfig.getAppId(context) == 3){
            backgroundView.setImageResource(R.drawable.login_bg_petble);
            ((TextView) findViewById(R.id.nextTextView)).setTextColor(Color.parseColor("#00C1EC"));
        }
        nameEditText = (EditText) findViewById(R.id.nameEditText);
        nameEditText.requestFocus();
        // Focuses the field and forces the soft keyboard up, so typing can start at once.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(nameEditText, InputMethodManager.SHOW_FORCED);
        nameEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // Only the button's opacity changes: 1.0 for a valid name, 0.5 otherwise. The button stays
        // clickable, and goToProfile does the real check. The watcher uses nextButton, which is
        // assigned further down in onCreate.
        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(isValidName(s.toString())){
                    nextButton.setAlpha(1.0f);
                }else {
                    nextButton.setAlpha(0.5f);
                }
            }
        });
        nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any of these five keyboard actions submits the form like the button does. Other
                // actions return false and get the default handling.
                if (actionId == EditorInfo.IME_ACTION_GO ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_NONE ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_SEND) {
                    goToProfile();
                    return true;
                }
                return false;
            }
        });

        nextButton = (FrameLayout) findViewById(R.id.nextLinearLayout);
        // Starts dimmed because the field starts empty.
        nextButton.setAlpha(0.5f);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToProfile();
            }
        });
    }

    private void goToProfile(){
        // A blank name shows a toast and goes no further.
        if(!isValidName(nameEditText.getText().toString())){
            MessageHelper.showToast(this, getString(R.string.login_warning_please_enter_your_name));
            return;
        }

        Intent intent = new Intent(context, LoginProfileActivity.class);
        intent.putExtra("TAG_USER_NAME", nameEditText.getText().toString().trim());
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Request code 96 marks the profile screen's result in onActivityResult.
        startActivityForResult(intent, 96);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        overridePendingTransition(0, 0);
    }

    boolean isValidName(String name){
        // Blank after trimming is invalid: "  " fails and " Al " passes.
        if(name.trim().equals("")){
            return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the profile screen's success up the chain. Any other result leaves this screen
        // open so the name can be edited.
        if(requestCode == 96 && resultCode == RESULT_OK){
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.dravotec.loginlibrary.LoginUserNameActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.dravotec.loginlibrary.LoginUserNameActivity");
        super.onStart();
    }
}
