/*
 * Collects a phone number, checks it with libphonenumber using "HK" as the default region and
 * registers it with the server; on success the response plus the space-free number goes to
 * LoginVerifyActivity. The next button stays at half alpha until the typed text parses as a valid
 * number, and both the button and the keyboard action call submitPhone. Results for request code
 * 96 are passed up with RESULT_OK so a completed login closes the chain, and verifyMode, read from
 * the launching intent, decides where back leads.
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
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.dravotec.loginlibrary.utils.HttpHelper;
import com.dravotec.loginlibrary.utils.MessageHelper;
import com.dravotec.loginlibrary.utils.ServerConfig;
import com.dravotec.loginlibrary.utils.UserApi;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginPhoneActivity extends LoginBaseActivity {

    private EditText phoneEditText;
    private FrameLayout nextLayout;
    private ImageView backgroundImage;
    /**
     * True when launched with IS_VERIFY_MODE; it is forwarded to LoginVerifyActivity and checked
     * by onBackPressed.
     */
    private boolean verifyMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.dravotec.loginlibrary.LoginPhoneActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_phone);
        backgroundImage = (ImageView) findViewById(R.id.bg);
        if (ServerConfig.getAppId(context) == 3) {
            backgroundImage.setImageResource(R.drawable.login_bg_petble);
            ((TextView) findViewById(R.id.nextTextView))
                    .setTextColor(Color.parseColor("#00C1EC"));
        }

        verifyMode = getIntent().getBooleanExtra("IS_VERIFY_MODE", false);

        phoneEditText = (EditText) findViewById(R.id.phonenumberEditText);
        phoneEditText.requestFocus();
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Raises the soft keyboard at once for the focused field.
        imm.showSoftInput(phoneEditText, InputMethodManager.SHOW_FORCED);

        // Next button on soft keyboard
        phoneEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        phoneEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Each listed editor action submits and consumes the event; any other action falls
                // through to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_GO ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_NONE ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_SEND) {
                    submitPhone();
                    return true;
                }
                return false;
            }
        });
        // Checks the raw text after every edit; libphonenumber ignores spaces while parsing, so a
        // number typed with spaces can still light the button.
        phoneEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (isValidPhone(s.toString())) {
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


        nextLayout = (FrameLayout) findViewById(R.id.nextLinearLayout);
        // Starts dimmed because the field is empty when the screen opens.
        nextLayout.setAlpha(0.5f);
        findViewById(R.id.nextLinearLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPhone();
            }
        });
    }

    /**
     * Clearing the pending transition after super.onPause removes the exit animation.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // anim
        overridePendingTransition(0, 0);
    }

    /**
     * Trims the text, then removes every space, e.g. " 9123 4567 " becomes "91234567". That same
     * cleaned string is checked, sent to registerByPhone and added to the response. Each callback
     * dismisses the loading dialog first, then toasts the HTTP status code on failure or shows the
     * server message in a dialog on error.
     */
    private void submitPhone() {
        // remove whitespace
        if (!isValidPhone(phoneEditText.getText().toString().trim().replace(" ", ""))) {
            MessageHelper.showToast(context, R.string.login_error_invalid_phone);
        } else {
            loadingDialog.setCancelable(false);
            loadingDialog.show();
            (new UserApi(context)).registerByPhone(
                    phoneEditText.getText().toString().trim().replace(" ", ""),
                    "0", new HttpHelper.ResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            loadingDialog.dismiss();

                            Intent intent = new Intent(LoginPhoneActivity.this,
                                    LoginVerifyActivity.class);
                            try {
                                // The number travels inside the json extra; a JSONException is
                                // only logged, and no screen opens.
                                response.put("JSON_PHONE_NUMBER",
                                        phoneEditText.getText().toString().trim().replace(" ", ""));

                                intent.putExtra("JSON_COUNT_DOWN_TIME",
                                        LoginMainActivity.countDownTime);
                                intent.setAction("phone");
                                intent.putExtra("json", response.toString());
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                intent.putExtra("IS_VERIFY_MODE", verifyMode);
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
     * parse reads a number without a leading + as belonging to the "HK" region, while a number
     * that starts with + uses its own country code. Unparseable text, such as an empty string or
     * letters, throws, and that counts as invalid rather than crashing.
     */
    boolean isValidPhone(String target) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            com.google.i18n.phonenumbers.Phonenumber.PhoneNumber phoneNumber =
                    phoneUtil.parse(target, "HK");
            return phoneUtil.isValidNumber(phoneNumber);
        } catch (Exception e) {
            System.err.println("NumberParseException was thrown: " + e.toString());
            return false;
        }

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
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request 96 closes this screen; any other result keeps it
        // open for another attempt.
        if (requestCode == 96 && resultCode == RESULT_OK) {
            // close all loginactivities
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.dravotec.loginlibrary.LoginPhoneActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.dravotec.loginlibrary.LoginPhoneActivity");
        super.onStart();
    }

}
