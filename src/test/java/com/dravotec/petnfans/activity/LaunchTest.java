package com.dravotec.petnfans.activity;

import static com.dravotec.petnfans.TestSupport.back;
import static com.dravotec.petnfans.TestSupport.click;
import static com.dravotec.petnfans.TestSupport.next;
import static com.dravotec.petnfans.TestSupport.server;
import static com.dravotec.petnfans.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.view.ViewPager;

import com.dravotec.loginlibrary.LoginMainActivity;
import com.dravotec.loginlibrary.LoginProfileActivity;
import com.dravotec.loginlibrary.LoginVerifyActivity;
import com.dravotec.loginlibrary.utils.UserPreferences;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.TestSupport;
import com.dravotec.petnfans.activity.community.CommunityAppFeedDetailActivity;
import com.dravotec.petnfans.activity.community.CommunityProfile;
import com.dravotec.petnfans.activity.register.InviteFriendActivity;
import com.dravotec.petnfans.activity.register.RegisterPetManagementActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void restoreSettings() throws Exception {
        server().data().getJSONObject("apps_setting").put("isAndroidCanStart", "1").put("android_isforce_update", "1");
    }

    /** Starts LaunchActivity and answers its contacts request as the user would. */
    private LaunchActivity launch(boolean allowContacts) {
        return launch(allowContacts, new Intent(Intent.ACTION_MAIN));
    }

    private LaunchActivity launch(boolean allowContacts, Intent intent) {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
        if (shadowOf(launch).getLastRequestedPermission() == null) return launch; // allowed before
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(launch).getLastRequestedPermission().requestedPermissions[0]);
        if (allowContacts) shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        launch.onRequestPermissionsResult(0, new String[] {Manifest.permission.READ_CONTACTS},
                new int[] {allowContacts ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        return launch;
    }

    @Test
    public void freshInstallLogsInThenSkipsPetsToTheMainScreen() throws Exception {
        server();
        LaunchActivity launch = launch(true);
        assertTrue(shadowOf(launch).getLastRequestedPermission() != null);
        // the splash art that LaunchActivity names by number, per language
        assertEquals("launch_bg_en", app.getResources().getResourceEntryName(2131165450));
        assertEquals("launch_bg_zh", app.getResources().getResourceEntryName(2131165451));
        LoginMainActivity login = next(launch, LoginMainActivity.class);
        click(login, com.dravotec.loginlibrary.R.id.facebookLinearLayout);
        LoginProfileActivity profile = next(login, LoginProfileActivity.class);
        click(profile, com.dravotec.loginlibrary.R.id.doneLinearLayout);
        back(profile);
        back(login);
        assertTrue(launch.isFinishing());
        assertTrue(!UserPreferences.getUserId(app).equals("0"));

        RegisterPetManagementActivity pets = next(launch, RegisterPetManagementActivity.class);
        shadowOf(pets).clickMenuItem(R.id.register_menu_skip);
        CommunityMainActivity main = next(pets, CommunityMainActivity.class);
        assertEquals(4, ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(0, main.getCurrentTab());
    }

    @Test
    public void loggedInGoesStraightToTheMainScreenAndSendsItsPushToken() throws Exception {
        String userId = TestSupport.signUp("Kiki");
        LaunchActivity launch = launch(true);
        next(launch, CommunityMainActivity.class);
        assertTrue(launch.isFinishing());
        waitFor(() -> !server().user(userId).getString("device_token").isEmpty());
        assertEquals(UserPreferences.getRegId(app), server().user(userId).getString("device_token"));
    }

    @Test
    public void pendingPhoneVerificationResumesTheCodeScreen() throws Exception {
        server();
        UserPreferences.saveLoginStatus(app, "APP_STATUS_SMS_VERIFICATION",
                new JSONObject().put("JSON_PHONE_NUMBER", "51234567"));
        UserPreferences.saveVerificationTimer(app, 30000);
        LoginVerifyActivity verify = next(launch(true), LoginVerifyActivity.class);
        assertEquals("phone", verify.getIntent().getAction());
        assertEquals(30000, verify.getIntent().getLongExtra("JSON_COUNT_DOWN_TIME", 0));
    }

    @Test
    public void serverRefusalAndOldVersionShowTheirMessages() throws Exception {
        server().data().getJSONObject("apps_setting").put("isAndroidCanStart", "0");
        LaunchActivity launch = launch(true);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(com.dravotec.loginlibrary.R.string.login_warning_server_error),
                ShadowToast.getTextOfLatestToast());
        TestSupport.assertNoScreenStarted(launch);

        server().data().getJSONObject("apps_setting").put("isAndroidCanStart", "1").put("android_isforce_update", "2");
        LaunchActivity old = launch(true);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        TestSupport.assertNoScreenStarted(old);
    }

    @Test
    public void deniedContactsOffersRetryAndAsksAgainWhenItMayExplain() throws Exception {
        server();
        LaunchActivity launch = launch(false);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.permission_denied_contacts_select_content),
                dialog.getContentView().getText().toString());
        while (shadowOf(launch).getNextStartedActivityForResult() != null) {
            // drops the first request
        }
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(launch).getNextStartedActivity().getAction());

        launch.onRequestPermissionsResult(0, new String[] {Manifest.permission.READ_CONTACTS},
                new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, false);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(launch).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(4, settings.requestCode);
    }

    @Test
    public void deepLinksOpenTheirScreens() throws Exception {
        String owner = TestSupport.signUp("Owner");
        String petId = TestSupport.post("set_new_pet", "name", "Bobo", "description", "", "custom_data_json", "{}")
                .getJSONObject("content").getString("pet_id");
        String fan = TestSupport.signUp("Fan");

        LaunchActivity launch = launch(true, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.api.example/sharelink/" + petId)));
        CommunityProfile profile = next(launch, CommunityProfile.class);
        assertEquals(petId, new JSONObject(profile.getIntent().getStringExtra("json")).getString("pet_id"));
        TestSupport.assertNoScreenStarted(launch);
        assertTrue(server().pet(petId).getJSONObject("fans").has(fan));

        CommunityAppFeedDetailActivity feed = next(launch(true, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.api.example/share_apps_feed/42"))), CommunityAppFeedDetailActivity.class);
        assertEquals("42", feed.getIntent().getStringExtra("activity_id"));

        InviteFriendActivity invite = next(launch(true, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.api.example/invitiation/AB12CD"))), InviteFriendActivity.class);
        assertEquals("AB12CD", invite.getIntent().getStringExtra("STRING_INVITIATION_CODE"));

        next(launch(true, new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.api.example/unknown/7"))),
                CommunityMainActivity.class);
    }
}
