package com.dravotec.loginlibrary;

import static android.os.Looper.getMainLooper;
import static com.dravotec.petnfans.TestSupport.back;
import static com.dravotec.petnfans.TestSupport.click;
import static com.dravotec.petnfans.TestSupport.next;
import static com.dravotec.petnfans.TestSupport.recreate;
import static com.dravotec.petnfans.TestSupport.server;
import static com.dravotec.petnfans.TestSupport.type;
import static com.dravotec.petnfans.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dravotec.loginlibrary.utils.HttpHelper;
import com.dravotec.loginlibrary.utils.UserApi;
import com.dravotec.loginlibrary.utils.UserPreferences;

import cz.msebera.android.httpclient.Header;

import eu.janmuller.android.simplecropimage.CropImage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void newUserWithCroppedPhoto() throws Exception {
        server();
        LoginMainActivity main = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
        click(main, R.id.newUserLinearLayout);
        LoginNewUserActivity terms = next(main, LoginNewUserActivity.class);
        click(terms, R.id.createnewLinearLayout);
        LoginUserNameActivity name = next(terms, LoginUserNameActivity.class);

        type(name, R.id.nameEditText, "   ");
        click(name, R.id.nextLinearLayout);
        assertEquals(app.getString(R.string.login_warning_please_enter_your_name), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(name).peekNextStartedActivityForResult());

        type(name, R.id.nameEditText, "Mimi Chan");
        click(name, R.id.nextLinearLayout);
        LoginProfileActivity first = next(name, LoginProfileActivity.class);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        gallery.activityInfo.name = "gallery.Pick";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK), gallery);
        click(first, R.id.chooseExistingLinearLayout);
        ShadowActivity.IntentForResult pick = shadowOf(first).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        LoginProfileActivity profile = recreate(first); // while the gallery is in front
        File picked = new File(app.getCacheDir(), "picked.png");
        Bitmap wide = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            wide.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(profile).callOnActivityResult(0, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        CropImage crop = next(profile, CropImage.class);
        back(crop);
        assertTrue(profile.findViewById(R.id.selectedPhotoLinearLayout).isShown());

        click(profile, R.id.selectedPhotoLinearLayout);
        waitFor(() -> profile.findViewById(R.id.doneLinearLayout).isShown());
        click(profile, R.id.doneLinearLayout);
        assertTrue(profile.isFinishing());
        back(profile);
        back(name);
        back(terms);
        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());

        JSONObject user = server().user(UserPreferences.getUserId(app));
        assertEquals(user.getString("user_token"), UserPreferences.getUserToken(app));
        assertEquals("Mimi Chan", UserApi.urlDecode(UserPreferences.getUserNickname(app)));
        assertEquals(user.getString("profile_image"), UserPreferences.getUserProfileImage(app));
        assertEquals("0", UserPreferences.getIsRegist(app));
        try (InputStream in = new URL(UserPreferences.getUserProfileImage(app)).openStream()) {
            Bitmap uploaded = BitmapFactory.decodeStream(in);
            assertEquals(100, uploaded.getWidth());
            assertEquals(100, uploaded.getHeight());
        }
    }

    @Test
    public void phoneLoginRefusesBadNumberAndWrongCode() throws Exception {
        server();
        LoginMainActivity main = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
        click(main, R.id.existingUserLinearLayout);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(main.findViewById(R.id.loginMethodLayout).isShown());
        click(main, R.id.phoneLinearLayout);
        LoginPhoneActivity phone = next(main, LoginPhoneActivity.class);

        type(phone, R.id.phonenumberEditText, "1234");
        click(phone, R.id.nextLinearLayout);
        assertEquals(app.getString(R.string.login_error_invalid_phone), ShadowToast.getTextOfLatestToast());
        assertFalse(phone.loadingDialog.isShowing());

        type(phone, R.id.phonenumberEditText, "9123 4567");
        click(phone, R.id.nextLinearLayout);
        LoginVerifyActivity verify = next(phone, LoginVerifyActivity.class);
        assertEquals("APP_STATUS_SMS_VERIFICATION", UserPreferences.getLoginStatus(app));
        String code = server().codeFor("91234567");

        type(verify, R.id.codeEditText, String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
        click(verify, R.id.nextLinearLayout);
        waitFor(() -> !verify.loadingDialog.isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Wrong verification code", ((MaterialDialog) dialog).getContentView().getText().toString());
        dialog.dismiss();

        type(verify, R.id.codeEditText, code);
        click(verify, R.id.nextLinearLayout);
        LoginProfileActivity profile = next(verify, LoginProfileActivity.class);
        assertEquals("", UserPreferences.getLoginStatus(app));
        String userId = UserPreferences.getUserId(app);
        JSONObject user = server().user(userId);
        assertEquals("91234567", user.getString("phone"));
        assertEquals("1", UserPreferences.getRegistPhone(app));

        click(profile, R.id.doneLinearLayout);
        waitFor(profile::isFinishing);
        back(profile);
        back(verify);
        back(phone);
        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        assertEquals(userId, UserPreferences.getUserId(app));
        assertEquals(user.getString("user_token"), UserPreferences.getUserToken(app));
    }

    @Test
    public void emailLoginRefusesBadAddress() throws Exception {
        server();
        LoginMainActivity main = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
        click(main, R.id.emailLinearLayout);
        LoginEmailActivity email = next(main, LoginEmailActivity.class);
        type(email, R.id.emailEditText, "mimi.example");
        click(email, R.id.nextLinearLayout);
        assertEquals(app.getString(R.string.login_error_invalid_email), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(email).peekNextStartedActivityForResult());

        type(email, R.id.emailEditText, "mimi@pets.example");
        click(email, R.id.nextLinearLayout);
        LoginVerifyActivity verify = next(email, LoginVerifyActivity.class);
        assertEquals("APP_STATUS_EMAIL_VERIFICATION", UserPreferences.getLoginStatus(app));
        type(verify, R.id.codeEditText, server().codeFor("mimi@pets.example"));
        click(verify, R.id.nextLinearLayout);
        LoginProfileActivity profile = next(verify, LoginProfileActivity.class);
        click(profile, R.id.doneLinearLayout);
        waitFor(profile::isFinishing);
        back(profile);
        back(verify);
        back(email);
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        assertEquals("mimi@pets.example", server().user(UserPreferences.getUserId(app)).getString("email"));
        assertEquals("1", UserPreferences.getRegistEmail(app));
    }

    @Test
    public void facebookLogin() throws Exception {
        server();
        LoginMainActivity main = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
        click(main, R.id.facebookLinearLayout);
        LoginProfileActivity profile = next(main, LoginProfileActivity.class);
        assertTrue(profile.getIntent().getBooleanExtra("TAG_IS_EXITTING", false));
        assertEquals("1", UserPreferences.getRegistFacebook(app));
        assertEquals("1", server().user(UserPreferences.getUserId(app)).getString("is_facebook"));
        click(profile, R.id.doneLinearLayout);
        back(profile);
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
    }

    @Test
    public void newUserVerifiesPhoneLater() throws Exception {
        server();
        new UserApi(app).registerUser("Lucky", "99999", new Saver());
        waitFor(() -> !UserPreferences.getUserId(app).equals("0"));
        String userId = UserPreferences.getUserId(app);
        assertEquals("0", UserPreferences.getIsRegist(app));

        LoginVerifyMainActivity verifyMain = Robolectric.buildActivity(LoginVerifyMainActivity.class).setup().get();
        click(verifyMain, R.id.phoneLinearLayout);
        LoginPhoneActivity phone = next(verifyMain, LoginPhoneActivity.class);
        type(phone, R.id.phonenumberEditText, "6123 4567");
        click(phone, R.id.nextLinearLayout);
        LoginVerifyActivity verify = next(phone, LoginVerifyActivity.class);
        type(verify, R.id.codeEditText, server().codeFor("61234567"));
        click(verify, R.id.nextLinearLayout);
        waitFor(verify::isFinishing);
        back(verify);
        back(phone);
        assertTrue(verifyMain.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(verifyMain).getResultCode());

        assertEquals(userId, UserPreferences.getUserId(app));
        assertEquals("1", UserPreferences.getIsRegist(app));
        assertEquals("1", UserPreferences.getRegistPhone(app));
        JSONObject user = server().user(userId);
        assertEquals("1", user.getString("is_regist"));
        assertEquals("1", user.getString("is_phone"));
        assertEquals("", UserPreferences.getLoginStatus(app));
    }

    @Test
    public void serverErrorComesInTheStoredLanguage() throws Exception {
        server();
        String[] errors = new String[2];
        UserPreferences.setLanguage(app, "zh");
        new UserApi(app).verifyUser("phone", "55554444", "1", "0", new Saver() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                errors[0] = errorMessage;
            }
        });
        waitFor(() -> errors[0] != null);
        UserPreferences.setLanguage(app, "en");
        new UserApi(app).verifyUser("phone", "55554444", "1", "0", new Saver() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                errors[1] = errorMessage;
            }
        });
        waitFor(() -> errors[1] != null);
        assertEquals("驗證碼錯誤", errors[0]);
        assertEquals("Wrong verification code", errors[1]);
    }

    /** Saves the user of a successful reply, as the login screens do. */
    private class Saver implements HttpHelper.ResponseCallback {
        @Override
        public void onSuccess(JSONObject response) {
            UserPreferences.saveUserInfo(app, response.optJSONObject("content"));
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            throw new AssertionError(error);
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            throw new AssertionError(errorMessage);
        }
    }
}
