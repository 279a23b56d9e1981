package com.dravotec.petnfans.settings;

import static com.dravotec.petnfans.TestSupport.click;
import static com.dravotec.petnfans.TestSupport.next;
import static com.dravotec.petnfans.TestSupport.server;
import static com.dravotec.petnfans.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.dravotec.loginlibrary.utils.UserPreferences;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.TestSupport;
import com.dravotec.petnfans.activity.AboutUsActivity;
import com.dravotec.petnfans.activity.ContactUsActivity;
import com.dravotec.petnfans.activity.LaunchActivity;
import com.dravotec.petnfans.activity.SettingActivity;
import com.dravotec.petnfans.fcm.PetNfansFirebaseInstanceIDService;
import com.dravotec.petnfans.gcm.GcmIntentService;
import com.dravotec.petnfans.session.UserPrefs;
import com.google.firebase.iid.FirebaseInstanceId;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import petserver.PetServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static final String SHARE_LOCATION = "com.dravotec.petnfans.APP_SETTING_SHARE_LOCATION";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Locale locale = Locale.getDefault();

    @After
    public void restore() {
        Locale.setDefault(locale);
        server().mode("check_apps_start", r -> PetServer.ok(server().data().getJSONObject("apps_setting")));
    }

    @Test
    public void shareLocationIsRecordedOnTheServerAndSyncedBack() throws Exception {
        String userId = TestSupport.signUp("Walker");
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        click(setting, R.id.linearLayout2);
        waitFor(() -> app.getString(R.string.warning_update_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", server().user(userId).getString("gps_permission"));

        UserPrefs.putBoolean(app, SHARE_LOCATION, false);
        Robolectric.buildActivity(SettingActivity.class).setup();
        waitFor(() -> UserPrefs.getBoolean(app, SHARE_LOCATION));
    }

    @Test
    public void choosingALanguageRestartsTheAppInIt() throws Exception {
        TestSupport.signUp("Lingo");
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        click(setting, R.id.LinearLayout03);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent restart = shadowOf(setting).peekNextStartedActivity();
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        LaunchActivity launch = next(setting, LaunchActivity.class);
        assertEquals("zh", UserPreferences.getLanguage(app));
        assertEquals("設定", launch.getString(R.string.silde_menu_title_setting));
        assertEquals("中文(香港)", text(Robolectric.buildActivity(SettingActivity.class).setup().get(), R.id.languagetextview));
    }

    @Test
    public void clearingTheCacheShowsZero() throws Exception {
        TestSupport.signUp("Tidy");
        File dir = ImageLoader.getInstance().getDiskCache().getDirectory();
        dir.mkdirs();
        File cached = new File(dir, "cached-image");
        Files.write(cached.toPath(), new byte[300 * 1024]);
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // images that earlier tests still load may land in the folder too, so the size is at least the file's
        waitFor(() -> text(setting, R.id.tmpfilesizetextview).matches("\\d+KB"));
        assertTrue(Integer.parseInt(text(setting, R.id.tmpfilesizetextview).replace("KB", "")) >= 300);
        click(setting, R.id.LinearLayout01);
        waitFor(() -> text(setting, R.id.tmpfilesizetextview).equals("0KB"));
        assertEquals(app.getString(R.string.warning_clean_success), ShadowToast.getTextOfLatestToast());
        assertFalse(cached.exists());
        assertFalse(setting.findViewById(R.id.LinearLayout01).isEnabled());
    }

    @Test
    public void aMissingCacheFolderIsCountedWithoutACrash() throws Exception {
        TestSupport.signUp("Empty");
        File dir = ImageLoader.getInstance().getDiskCache().getDirectory();
        for (File f : dir.listFiles() == null ? new File[0] : dir.listFiles()) f.delete();
        dir.delete();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // a load still running from an earlier test may make the folder again, so any size will do
        waitFor(() -> text(setting, R.id.tmpfilesizetextview).matches("\\d+KB"));
    }

    @Test
    public void checkTheVersionAndOpenAboutAndContact() throws Exception {
        TestSupport.signUp("Curious");
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        click(setting, R.id.LinearLayout02);
        waitFor(() -> app.getString(R.string.warning_setting_is_new_version).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(setting.progressDialog.isShowing());

        click(setting, R.id.linearLayout1);
        AboutUsActivity about = next(setting, AboutUsActivity.class);
        assertEquals(app.getString(R.string.activity_about_us_version, "1.0"),
                text(about, R.id.activity_about_us_textview_version));
        click(setting, R.id.linearLayout3);
        next(setting, ContactUsActivity.class);
    }

    @Test
    public void aFailedVersionCheckSaysSo() throws Exception {
        TestSupport.signUp("Unlucky");
        server().mode("check_apps_start", r -> PetServer.error("Not now", "稍後再試"));
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        click(setting, R.id.LinearLayout02);
        waitFor(() -> app.getString(R.string.warning_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(setting.progressDialog.isShowing());
    }

    @Test
    public void aPushShowsANotificationOnlyWhenTheSettingIsOnAndReleasesTheWakeLock() throws Exception {
        List<Notification> shown = null;
        for (boolean on : new boolean[]{false, true}) {
            if (on) click(Robolectric.buildActivity(SettingActivity.class).setup().get(), R.id.linearLayout4);
            app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                    .putExtra("message", "Ann became a fan of Bobo"), null);
            waitFor(() -> shadowOf(app).peekNextStartedService() != null);
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
            Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
            shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
            assertEquals(on ? 1 : 0, shown.size());
        }
        assertEquals("Ann became a fan of Bobo", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(LaunchActivity.class.getName(),
                shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aRefreshedPushTokenReachesTheServer() throws Exception {
        String userId = TestSupport.signUp("Pushy");
        Robolectric.setupService(PetNfansFirebaseInstanceIDService.class).onTokenRefresh();
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, UserPreferences.getRegId(app));
        waitFor(() -> server().user(userId).getString("device_token").equals(token));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
