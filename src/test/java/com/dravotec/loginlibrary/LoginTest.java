package com.dravotec.loginlibrary;

import static android.os.Looper.getMainLooper;
import static com.dravotec.petnfans.TestSupport.back;
import static com.dravotec.petnfans.TestSupport.click;
import static com.dravotec.petnfans.TestSupport.next;
import static com.dravotec.petnfans.TestSupport.server;
import static com.dravotec.petnfans.TestSupport.type;
import static com.dravotec.petnfans.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dravotec.loginlibrary.utils.UserPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final Application app = RuntimeEnvironment.getApplication();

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
}
