/*
 * Collects an email address, checks it against the platform email pattern and registers it with
 * the server; on success the server response plus the email goes to LoginVerifyActivity. The next
 * button stays at half alpha until the text matches, and both the button and the keyboard action
 * call submitEmail. The verify screen is started for request code 96, and a RESULT_OK answer is
 * passed up by finishing with RESULT_OK, so a completed login closes the chain of login screens.
 * verifyMode, read from the launching intent, decides where back leads.
 */
package com.dravotec.loginlibrary;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.dravotec.loginlibrary.utils.HttpHelper;
import com.dravotec.loginlibrary.utils.MessageHelper;
import com.dravotec.loginlibrary.utils.ServerConfig;
import com.dravotec.loginlibrary.utils.UserApi;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginEmailActivity extends LoginBaseActivity {

    private EditText emailEditText;
    private FrameLayout nextLayout;
    private ImageView backgroundImage;
    /**
     * True when launched with IS_VERIFY_MODE; it is forwarded to LoginVerifyActivity and checked
     * by onBackPressed.
     */
    private boolean verifyMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate, so this timestamp comes before the base class setup.
        AppStartTrace.setLauncherActivityOnCreateTime("com.dravotec.loginlibrary.LoginEmailActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_email);
        backgroundImage = (ImageView) findViewById(R.id.bg);
        // App id 3 swaps in its own background and next-button text colour.
        if (ServerConfig.getAppId(context) == 3) {
            backgroundImage.setImageResource(R.drawable.login_bg_petble);
            ((TextView) findViewById(R.id.nextTextView))
                    .setTextColor(Color.parseColor("#00C1EC"));
        }

        verifyMode = getIntent().getBooleanExtra("IS_VERIFY_MODE", false);

        emailEditText = (EditText) findViewById(R.id.emailEditText);
        emailEditText.requestFocus();
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Raises the soft keyboard at once for the focused field.
        imm.showSoftInput(emailEditText, InputMethodManager.SHOW_FORCED);

        emailEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        emailEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (isValidEmail(s.toString())) {
                    nextLayout.setAlpha(1f);
                } else {
                    nextLayout.setAlpha(0.5f);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        // Each listed editor action submits and consumes the event by returning true; other
        // actions fall through to default handling.
        emailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_GO ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_NONE ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_SEND) {

                    submitEmail();
                    return true;
                }
                return false;
            }
        });

        nextLayout = (FrameLayout) findViewById(R.id.nextLinearLayout);
        // Starts dimmed because the field is empty when the screen opens.
        nextLayout.setAlpha(0.5f);
        nextLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitEmail();
            }
        });
    }

    /**
     * Clearing the pending transition after super.onPause removes the exit animation, matching the
     * NO_ANIMATION flag used when screens are started.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // anim
        overridePendingTransition(0, 0);
    }

    /**
     * Checks the trimmed text, then shows a non-cancelable loading dialog and calls
     * registerByEmail. Each callback dismisses the dialog first; onFailure toasts the HTTP status
     * code and onError shows the server's message in a dialog.
     */
    private void submitEmail() {
        if (!isValidEmail(emailEditText.getText().toString().trim())) {
            MessageHelper.showToast(LoginEmailActivity.this,
                    getString(R.string.login_error_invalid_email));
        } else {
            loadingDialog.setCancelable(false);
            loadingDialog.show();
            (new UserApi(LoginEmailActivity.this)).registerByEmail(emailEditText.getText().toString().trim(),
                    "0", new HttpHelper.ResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            loadingDialog.dismiss();

                            Intent intent = new Intent(LoginEmailActivity.this,
                                    LoginVerifyActivity.class);
                            try {
                                // Adding the email to the server response lets LoginVerifyActivity
                                // get both from the single json extra; if put throws, the error is
                                // only logged and no screen opens.
                                response.put("JSON_EMAIL",
                                        emailEditText.getText().toString().trim());

                                intent.setAction("email");
                                intent.putExtra("JSON_COUNT_DOWN_TIME",
                                        LoginMainActivity.countDownTime);
                                intent.putExtra("json", response.toString());
                                intent.putExtra("IS_VERIFY_MODE", verifyMode);

                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                // Request code 96 is matched in onActivityResult to close this
                                // screen once verification succeeds.
                                startActivityForResult(intent, 96);

                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              byte[] responseBody, Throwable error) {
                            loadingDialog.dismiss();
                            MessageHelper.showErrorToast(context, statusCode);
                        }

                        @Override
                        public void onError(int errorCode, String errorString) {
                            loadingDialog.dismiss();
                            MessageHelper.buildDialog(context, errorString).show();
                        }
                    });
        }
    }

    /**
     * Matches the whole string against the platform pattern; an empty string never matches.
     */
    boolean isValidEmail(CharSequence target) {
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    @Override
    public void onBackPressed() {
        // In verify mode back behaves normally. Otherwise SINGLE_TOP plus CLEAR_TOP reuse a
        // LoginMainActivity already in the task and remove screens above it, and this screen
        // finishes.
        if (verifyMode) {
            super.onBackPressed();
        } else {
            Intent intent = new Intent(this, LoginMainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as back from the verify screen, leaves this screen open for
        // another try.
        if (requestCode == 96 && resultCode == RESULT_OK) {
            // close all loginactivities
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.dravotec.loginlibrary.LoginEmailActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.dravotec.loginlibrary.LoginEmailActivity");
        super.onStart();
    }
}
