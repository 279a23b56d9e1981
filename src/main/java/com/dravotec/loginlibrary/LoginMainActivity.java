/*
 * Entry screen of the login flow. On creation it syncs the stored language with the system locale,
 * registers the Facebook login callback, and wires buttons that open the new-user, phone or email
 * screens, or start a Facebook login; each screen is started for request code 96. A Facebook
 * success goes to the server through loginWithFacebook, which opens LoginProfileActivity.
 * onActivityResult hands every result to the Facebook CallbackManager, then finishes with
 * RESULT_OK when a child screen reports success, closing the login chain.
 */
package com.dravotec.loginlibrary;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.dravotec.loginlibrary.utils.HttpHelper;
import com.dravotec.loginlibrary.utils.LocaleHelper;
import com.dravotec.loginlibrary.utils.MessageHelper;
import com.dravotec.loginlibrary.utils.ServerConfig;
import com.dravotec.loginlibrary.utils.UserApi;
import com.dravotec.loginlibrary.utils.UserPreferences;

import cz.msebera.android.httpclient.Header;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginMainActivity extends LoginBaseActivity {

    /**
     * Countdown value that the email and phone screens pass to LoginVerifyActivity as
     * JSON_COUNT_DOWN_TIME; because it is static, a change applies to every verify screen opened
     * later.
     */
    public static long countDownTime = 90000;
    private ImageView backgroundImage;
    private ImageView logoImage;
    /**
     * Created in onCreate and fed every activity result, so the Facebook SDK can finish its login
     * and call the registered callback.
     */
    CallbackManager callbackManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.dravotec.loginlibrary.LoginMainActivity");

        super.onCreate(savedInstanceState);

        // keep the stored language in sync with the system locale
        Locale systemLocale;
        // API 24 added the locale list; older versions expose a single locale field, so both
        // branches read the primary system locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            systemLocale = Resources.getSystem().getConfiguration().getLocales().get(0);
        } else {
            systemLocale = Resources.getSystem().getConfiguration().locale;
        }
        // Only the language part is compared, e.g. a zh-TW system gives "zh". When it differs from
        // the stored value, both stores are updated. The base class reads the persisted value in
        // attachBaseContext, which has already run for this screen, so the change shows on screens
        // created afterwards.
        String languageCodeFromLocale = systemLocale.getLanguage();
        if (!languageCodeFromLocale.equals(UserPreferences.getLanguage(context))) {
            UserPreferences.setLanguage(context, languageCodeFromLocale);
            LocaleHelper.persistLanguage(context, languageCodeFromLocale);
        }

        // Initialises the Facebook SDK before its CallbackManager and LoginManager are used below.
        FacebookSdk.sdkInitialize(getApplicationContext());


        // The layout must be set before any findViewById call below.
        setContentView(R.layout.activity_login_main);
        ((TextView) findViewById(R.id.textView38)).setText(context.getResources().getString(R.string.login_new_user));

        backgroundImage = (ImageView) findViewById(R.id.bg);
        logoImage = (ImageView) findViewById(R.id.loginLogoImageView);
        // App id 3 swaps background, logo and the phone and email label colours.
        if (ServerConfig.getAppId(context) == 3) {
            backgroundImage.setImageResource(R.drawable.login_bg_petble);
            logoImage.setImageResource(R.drawable.loginlogo_petble);
            ((TextView) findViewById(R.id.phoneNumberTextView))
                    .setTextColor(Color.parseColor("#00C1EC"));
            ((TextView) findViewById(R.id.emailTextView))
                    .setTextColor(Color.parseColor("#00C1EC"));
        }

        callbackManager = CallbackManager.Factory.create();
        // The callback sits on LoginManager's shared instance and fires from
        // callbackManager.onActivityResult; cancel and error are ignored, leaving the screen
        // unchanged.
        LoginManager.getInstance().registerCallback(callbackManager,

                // If successfully login
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {

                        // log in to the server with the Facebook login result
                        loginWithFacebook(loginResult.getAccessToken().getToken(), loginResult.getAccessToken().getUserId());
                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onError(FacebookException exception) {

                    }
                });


        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // find views
        findViewById(R.id.newUserLinearLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginMainActivity.this, LoginNewUserActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivityForResult(intent, 96);
            }
        });
        // The first tap hides userLayout and, 300 ms later, slides loginMethodLayout in. Once that
        // layout is visible, later taps do nothing because the GONE check fails.
        findViewById(R.id.existingUserLinearLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // find views
                final Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
                final LinearLayout loginMethodLayout = (LinearLayout) findViewById(R.id.loginMethodLayout);
                LinearLayout userLayout = (LinearLayout) findViewById(R.id.userLayout);
                if (loginMethodLayout.getVisibility() == View.GONE) {
                    userLayout.setVisibility(View.GONE);
                    // The Handler is created on the main thread, so the delayed Runnable also runs
                    // there.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loginMethodLayout.startAnimation(animation);
                            loginMethodLayout.setVisibility(View.VISIBLE);
                        }
                    }, 300L);
                }
            }
        });
        findViewById(R.id.phoneLinearLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginMainActivity.this, LoginPhoneActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivityForResult(intent, 96);
            }
        });
        findViewById(R.id.emailLinearLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginMainActivity.this, LoginEmailActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivityForResult(intent, 96);
            }
        });
        // Logs out of any current Facebook session, then requests public_profile and user_friends;
        // the outcome arrives in the callback registered above.
        findViewById(R.id.facebookLinearLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginManager.getInstance().logOut();
                LoginManager.getInstance().
                        logInWithReadPermissions(LoginMainActivity.this,
                                Arrays.asList("public_profile",
                                        "user_friends"));

            }
        });

        // Opens LoginNewUserActivity the same way as the newUserLinearLayout button.
        findViewById(R.id.newuserLinearyLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    Intent intent = new Intent(LoginMainActivity.this, LoginNewUserActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivityForResult(intent, 96);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Pass the activity result back to the Facebook SDK
        callbackManager.onActivityResult(requestCode, resultCode, data);

        // The Facebook call above runs for every request code, so it must stay before this check.
        // A RESULT_OK from request 96 means a child screen completed the login, and this screen
        // passes it on to its own caller.
        if (requestCode == 96 && resultCode == RESULT_OK) {
            // close all loginactivities
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Sends the Facebook token and user id to verifyUser while a non-cancelable loading dialog is
     * shown. On success the "content" object is saved as the user info, and LoginProfileActivity
     * opens for request 96 with TAG_IS_EXITTING set to true. A response without "content" throws
     * JSONException, which is only logged, so the user stays here. Failures toast the HTTP status
     * code, and errors show the server message in a dialog.
     */
    private void loginWithFacebook(String token, String accountId) {
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        (new UserApi(this)).verifyUser("facebook",
                token, accountId, "0", new HttpHelper.ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        loadingDialog.dismiss();

                        try {
                            JSONObject contentJSONObject = response.getJSONObject("content");
                            UserPreferences.saveUserInfo(context, contentJSONObject);
                            Intent intent = new Intent(LoginMainActivity.this,
                                    LoginProfileActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            intent.putExtra("TAG_IS_EXITTING", true);
                            startActivityForResult(intent, 96);
                        } catch (JSONException e) {
                            e.printStackTrace();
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
                        MessageHelper.buildDialog(context,
                                errorString).show();
                    }
                });
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.dravotec.loginlibrary.LoginMainActivity");

        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.dravotec.loginlibrary.LoginMainActivity");

        super.onStart();
    }
}
