package com.dravotec.petnfans.user;

import static com.dravotec.petnfans.TestSupport.back;
import static com.dravotec.petnfans.TestSupport.click;
import static com.dravotec.petnfans.TestSupport.next;
import static com.dravotec.petnfans.TestSupport.server;
import static com.dravotec.petnfans.TestSupport.type;
import static com.dravotec.petnfans.TestSupport.visible;
import static com.dravotec.petnfans.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.dravotec.loginlibrary.utils.UserApi;
import com.dravotec.loginlibrary.utils.UserPreferences;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.TestSupport;
import com.dravotec.petnfans.activity.BaseEditTextActivity;
import com.dravotec.petnfans.activity.LaunchActivity;
import com.dravotec.petnfans.activity.SettingActivity;
import com.dravotec.petnfans.activity.register.InviteFriendActivity;
import com.dravotec.petnfans.activity.register.RegisterProfileInfoActivity;
import com.dravotec.petnfans.activity.user.UserProfileActivity;
import com.dravotec.petnfans.util.ConfirmDialog;

import eu.janmuller.android.simplecropimage.CropImage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UserTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void editOwnNicknameAndPhoto() throws Exception {
        String userId = TestSupport.signUp("Kiki");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ListView menu = settings.findViewById(R.id.slide_menu);
        assertEquals("Personal Info", menu.getAdapter().getItem(3));
        menu.performItemClick(null, 3, 3);
        UserProfileActivity profile = next(settings, UserProfileActivity.class);
        assertEquals("Kiki", text(profile, R.id.activity_register_profile_info_textview_nickname));

        click(profile, R.id.activity_register_profile_info_nickname_box);
        BaseEditTextActivity editor = next(profile, BaseEditTextActivity.class);
        assertEquals("Kiki", text(editor, R.id.activity_base_edit_text_edittext));
        type(editor, R.id.activity_base_edit_text_edittext, "  ");
        shadowOf(editor).clickMenuItem(R.id.base_finish_menu_finish);
        assertEquals(app.getString(R.string.activity_base_edit_text_warning_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        type(editor, R.id.activity_base_edit_text_edittext, "Kiki Chan");
        shadowOf(editor).clickMenuItem(R.id.base_finish_menu_finish);
        back(editor);
        assertEquals("Kiki Chan", text(profile, R.id.activity_register_profile_info_textview_nickname));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        gallery.activityInfo.name = "gallery.Pick";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK), gallery);
        click(profile, R.id.activity_register_profile_info_photo_box);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        File picked = new File(app.getCacheDir(), "me.png");
        Bitmap tall = Bitmap.createBitmap(60, 120, Bitmap.Config.ARGB_8888);
        tall.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            tall.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(profile).callOnActivityResult(pick.requestCode, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        back(next(profile, CropImage.class));

        shadowOf(profile).clickMenuItem(R.id.base_menu_item_send);
        waitFor(profile::isFinishing);
        assertEquals(app.getString(R.string.warning_update_success), ShadowToast.getTextOfLatestToast());
        JSONObject user = server().user(userId);
        assertEquals("Kiki Chan", UserApi.urlDecode(user.getString("nickname")));
        assertTrue(user.getString("profile_image").startsWith("https://www.api.example/uploads/"));
        assertEquals("Kiki Chan", UserApi.urlDecode(UserPreferences.getUserNickname(app)));
        assertEquals(user.getString("profile_image"), UserPreferences.getUserProfileImage(app));
    }

    @Test
    public void theProfileFormIsNotSentWithoutANickname() throws Exception {
        TestSupport.signUp("Blank");
        RegisterProfileInfoActivity form = Robolectric.buildActivity(RegisterProfileInfoActivity.class).setup().get();
        shadowOf(form).clickMenuItem(R.id.base_menu_item_send);
        assertEquals(app.getString(R.string.activity_register_profile_info_warning_nickname),
                ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
    }

    @Test
    public void theEditorRefusesTextShorterThanItsLeast() throws Exception {
        BaseEditTextActivity editor = Robolectric.buildActivity(BaseEditTextActivity.class, new Intent()
                .putExtra("title", "Phone").putExtra("INT_LEAST_TEXT_LENGTH", 8).putExtra("INT_TEXT_LENGTH", 8))
                .setup().get();
        assertEquals("Phone", editor.getTitle().toString());
        type(editor, R.id.activity_base_edit_text_edittext, "1234");
        shadowOf(editor).clickMenuItem(R.id.base_finish_menu_finish);
        assertEquals(app.getString(R.string.activity_base_edit_text_warning_too_short, 8), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        type(editor, R.id.activity_base_edit_text_edittext, "91234567");
        shadowOf(editor).clickMenuItem(R.id.base_finish_menu_finish);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals("91234567", shadowOf(editor).getResultIntent().getStringExtra("RESULT_TEXT"));
    }

    @Test
    public void invitationsShowOwnCodeAndTakeAnotherUsersCode() throws Exception {
        TestSupport.signUp("Ann");
        InviteFriendActivity annInvite = openInvite(new Intent());
        String annCode = text(annInvite, R.id.textView12);
        assertEquals(10, annCode.length());
        assertTrue(visible(annInvite, R.id.linearlayout_invite_box));

        String ben = TestSupport.signUp("Ben");
        InviteFriendActivity invite = openInvite(new Intent());
        assertFalse(annCode.equals(text(invite, R.id.textView12)));
        type(invite, R.id.editText2, "ZZZZZZZZZZ");
        waitFor(() -> text(invite, R.id.textView29).equals(app.getString(R.string.user_profile_invite_friend_no_this_user)));
        click(invite, R.id.linearlayout_submit_button);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
        assertEquals(app.getString(R.string.user_profile_invite_friend_fail),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.confirm_dialog_message)).getText().toString());
        assertEquals("", server().user(ben).optString("enter_invitiation"));

        type(invite, R.id.editText2, annCode);
        waitFor(() -> text(invite, R.id.textView29).equals("Ann"));
        click(invite, R.id.linearlayout_submit_button);
        waitFor(() -> !visible(invite, R.id.linearlayout_invite_box));
        assertEquals(annCode, server().user(ben).getString("enter_invitiation"));

        // once entered, the deep link only says so
        openInvite(new Intent().putExtra("STRING_INVITIATION_CODE", annCode));
        assertEquals(app.getString(R.string.user_profile_invite_friend_you_enter_code_already),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anInvitationLinkFillsInTheCode() throws Exception {
        TestSupport.signUp("Ann");
        String annCode = text(openInvite(new Intent()), R.id.textView12);
        TestSupport.signUp("Cat");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.api.example/invitiation/" + annCode))).setup().get();
        InviteFriendActivity invite = next(launch, InviteFriendActivity.class);
        waitFor(() -> ((ViewAnimator) invite.findViewById(R.id.viewAnimator1)).getDisplayedChild() == 0);
        assertEquals(annCode, text(invite, R.id.editText2));
        waitFor(() -> text(invite, R.id.textView29).equals("Ann"));
    }

    private static InviteFriendActivity openInvite(Intent intent) throws Exception {
        InviteFriendActivity invite = Robolectric.buildActivity(InviteFriendActivity.class, intent).setup().get();
        waitFor(() -> ((ViewAnimator) invite.findViewById(R.id.viewAnimator1)).getDisplayedChild() == 0);
        return invite;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
