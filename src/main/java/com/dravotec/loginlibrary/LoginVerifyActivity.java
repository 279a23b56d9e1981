package com.dravotec.loginlibrary;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dravotec.loginlibrary.utils.HttpHelper;
import com.dravotec.loginlibrary.utils.MessageHelper;
import com.dravotec.loginlibrary.utils.UserApi;
import com.dravotec.loginlibrary.utils.UserPreferences;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Code entry after a phone number or e-mail address was sent a code (action "phone" or "email").
 * Until the code is verified the pending state is kept, so that the next start comes back here.
 */
public class LoginVerifyActivity extends LoginBaseActivity {

    private EditText codeEditText;
    private FrameLayout nextLayout;
    private TextView resendTextView;
    private CountDownTimer countDownTimer;
    private long remainingTime;
    private boolean verifyMode = false;
    private boolean isPhone;
    private String target = "";
    private JSONObject json = new JSONObject();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_verify);

        isPhone = "phone".equals(getIntent().getAction());
        verifyMode = getIntent().getBooleanExtra("IS_VERIFY_MODE", false);
        try {
            json = new JSONObject(getIntent().getStringExtra("json"));
            target = json.optString(isPhone ? "JSON_PHONE_NUMBER" : "JSON_EMAIL");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!verifyMode) {
            UserPreferences.saveLoginStatus(context,
                    isPhone ? "APP_STATUS_SMS_VERIFICATION" : "APP_STATUS_EMAIL_VERIFICATION", json);
        }
        ((TextView) findViewById(R.id.verifyTargetTextView))
                .setText(getString(R.string.login_verify_code_sent_to, target));

        codeEditText = (EditText) findViewById(R.id.codeEditText);
        codeEditText.requestFocus();
        codeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    submitCode();
                    return true;
                }
                return false;
            }
        });
        codeEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                nextLayout.setAlpha(s.toString().trim().isEmpty() ? 0.5f : 1f);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        nextLayout = (FrameLayout) findViewById(R.id.nextLinearLayout);
        nextLayout.setAlpha(0.5f);
        nextLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCode();
            }
        });

        resendTextView = (TextView) findViewById(R.id.resendTextView);
        resendTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendCode();
            }
        });
        startCountDown(getIntent().getLongExtra("JSON_COUNT_DOWN_TIME", LoginMainActivity.countDownTime));
    }

    private void startCountDown(long time) {
        remainingTime = time;
        resendTextView.setEnabled(false);
        countDownTimer = new CountDownTimer(time, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                remainingTime = millisUntilFinished;
                resendTextView.setText(getString(R.string.login_verify_resend_in, millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                remainingTime = 0;
                resendTextView.setText(R.string.login_verify_resend);
                resendTextView.setEnabled(true);
            }
        }.start();
    }

    private void resendCode() {
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        HttpHelper.ResponseCallback callback = new HttpHelper.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                loadingDialog.dismiss();
                startCountDown(LoginMainActivity.countDownTime);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                loadingDialog.dismiss();
                MessageHelper.showErrorToast(context, statusCode);
            }

            @Override
            public void onError(int errorCode, String errorString) {
                loadingDialog.dismiss();
                MessageHelper.buildDialog(context, errorString).show();
            }
        };
        if (isPhone) {
            new UserApi(context).registerByPhone(target, "0", callback);
        } else {
            new UserApi(context).registerByEmail(target, "0", callback);
        }
    }

    private void submitCode() {
        String code = codeEditText.getText().toString().trim();
        if (code.isEmpty()) {
            MessageHelper.showToast(context, R.string.login_error_enter_code);
            return;
        }
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        new UserApi(context).verifyUser(isPhone ? "phone" : "email", target, code, "0",
                new HttpHelper.ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        loadingDialog.dismiss();
                        try {
                            UserPreferences.saveUserInfo(context, response.getJSONObject("content"));
                            UserPreferences.clearLoginStatus(context);
                            if (verifyMode) {
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                Intent intent = new Intent(LoginVerifyActivity.this, LoginProfileActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                startActivityForResult(intent, 96);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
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

    @Override
    protected void onPause() {
        super.onPause();
        if (!verifyMode && !UserPreferences.getLoginStatus(context).isEmpty()) {
            UserPreferences.saveVerificationTimer(context, remainingTime);
        }
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        if (!verifyMode) {
            UserPreferences.clearLoginStatus(context);
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        countDownTimer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 96 && resultCode == RESULT_OK) {
            // close all loginactivities
            setResult(RESULT_OK);
            finish();
        }
    }
}
