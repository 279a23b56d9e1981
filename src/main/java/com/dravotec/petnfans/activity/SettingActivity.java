/*
 * Settings screen that shows and toggles location sharing and notification preferences, reports
 * and clears the image cache size, shows the app version, checks for updates and switches the UI
 * language. Local choices live in UserPrefs. The location-sharing flag is also pushed to the
 * server on toggle and pulled back from it on every resume, so the server value wins when the
 * screen returns. Cache sizing and cache clearing run on plain background threads that hand
 * results to two static Handler subclasses, which update views on the main thread. Most network
 * callbacks check that the activity is still alive before touching views or the shared
 * progressDialog.
 */
package com.dravotec.petnfans.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dravotec.loginlibrary.utils.LocaleHelper;
import com.dravotec.loginlibrary.utils.UserPreferences;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.hooks.NoopHooks;
import com.dravotec.petnfans.session.UserPrefs;
import com.dravotec.petnfans.util.AppSessionUtil;
import com.dravotec.petnfans.util.BitmapSaver;
import com.dravotec.petnfans.util.Logger;
import com.dravotec.petnfans.util.ToastUtil;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * onClick dispatches by view id across the setting rows.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Shows the on/off picture for location sharing; throughout the class the checkbox02 drawable
     * means on and checkbox01 means off.
     */
    private ImageView shareLocationCheckBox;
    /**
     * Shows the disk cache size in whole kilobytes; FileSizeHandler sets it and it is reset to 0KB
     * after clearing.
     */
    private TextView fileSizeTextView;

    private TextView versionTextView;
    private TextView releaseDateTextView;

    private TextView languageTextView;

    /**
     * Display names for the language picker. In onClick, index 0 pairs with code zh and index 1
     * with en, so the two arrays must stay in the same order.
     */
    String[] languages;

    private ImageView notificationCheckBox;

    /**
     * Both handlers are created in onCreate on the main thread, so their messages are handled on
     * the UI thread.
     */
    private FileSizeHandler fileSizeHandler;
    private ClearCacheHandler clearCacheHandler;


    /**
     * Hands the settings title resource to the base activity and asks it to show the slide menu.
     */
    public SettingActivity() {
        super(R.string.silde_menu_title_setting);
        showSlideMenu = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Records the create time with the performance-trace library before the base onCreate
        // runs.
        AppStartTrace.setLauncherActivityOnCreateTime("com.dravotec.petnfans.activity.SettingActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        fileSizeHandler = new FileSizeHandler(this);
        clearCacheHandler = new ClearCacheHandler(this);

        languages = new String[]{"中文(香港)", "English"};

        // 分享計劃
        shareLocationCheckBox = (ImageView) findViewById(R.id.imageView1);
        notificationCheckBox = (ImageView) findViewById(R.id.imageView2);

        versionTextView = (TextView) findViewById(R.id.textview_ver);
        releaseDateTextView = (TextView) findViewById(R.id.textview_release_date);

        languageTextView = (TextView) findViewById(R.id.languagetextview);

        // 暫存檔案大小
        fileSizeTextView = (TextView) findViewById(R.id.tmpfilesizetextview);

        // Only a stored code of exactly en shows English; any other value, including zh, shows the
        // first entry.
        if (UserPreferences.getLanguage(context).equals("en")) {
            languageTextView.setText(languages[1]);
        } else {
            languageTextView.setText(languages[0]);
        }

        // Each flag is read from UserPrefs and shows drawable 02 when true and 01 when false.
        // loadRemoteSettings in onResume may later replace the share flag.
        if (UserPrefs.getBoolean(context, "com.dravotec.petnfans.APP_SETTING_SHARE_LOCATION")) {
            shareLocationCheckBox.setBackgroundResource(R.drawable.setting_checkbox02);
        } else {
            shareLocationCheckBox.setBackgroundResource(R.drawable.setting_checkbox01);
        }

        if (UserPrefs.getBoolean(context, "com.dravotec.petnfans.APP_SETTING_RECEIVES_NOTIFICATION")) {
            notificationCheckBox.setBackgroundResource(R.drawable.setting_checkbox02);
        } else {
            notificationCheckBox.setBackgroundResource(R.drawable.setting_checkbox01);
        }

        // 取得暫存檔案
        loadCacheSize();

        // 本機版號
        try {
            // The version name comes from the package manager; if the lookup fails, the text view
            // keeps its layout default.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionTextView.setText(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        // 設定發布日期
        releaseDateTextView.setText("170713");
    }

    /**
     * 取得暫存檔案大小
     */
    private void loadCacheSize() {
        // Summing file sizes touches disk, so it runs off the main thread and returns the total
        // through fileSizeHandler.
        Thread _thread = new Thread(new Runnable() {
            @Override
            public void run() {

                File cacheDir = ImageLoader.getInstance().getDiskCache().getDirectory();
                long cacheSize = 0;
                // listFiles returns null when the path is not a directory or an I/O error occurs,
                // so the loop then runs over an empty array and reports 0. Only direct children
                // are counted, and subfolders are not walked.
                File[] cachedFiles = cacheDir.listFiles();

                for (File file : cachedFiles == null ? new File[0] : cachedFiles) {
                    cacheSize += file.length();
                }

                Logger.debug(tag, "" + cacheSize);

                Bundle bundle = new Bundle();

                // Integer division truncates to whole kilobytes, e.g. 5,000 bytes becomes 4.
                bundle.putInt("fileSize", (int) (cacheSize / 1024));

                Message msg = new Message();
                msg.setData(bundle);

                if (context != null) {
                    fileSizeHandler.sendMessage(msg);
                }
            }
        });
        _thread.start();
    }

    /**
     * 清快取
     */
    private void clearCache() {
        // The dialog stays up until ClearCacheHandler dismisses it after the worker finishes.
        progressDialog.show();

        Thread deletethread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The memory cache, the disk cache and the saved bitmaps are cleared on the worker
                // thread, then an empty message tells the main thread the work is done.
                imageLoader.clearMemoryCache();
                imageLoader.clearDiskCache();

                BitmapSaver.clearSavedBitmaps(context);

                clearCacheHandler.sendMessage(new Message());

            }
        });

        deletethread.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindDrawables(findViewById(R.id.rootView));
        System.gc();
    }

    @Override
    protected void onResume() {
        // Recorded before the base onResume. loadRemoteSettings then refreshes the share flag each
        // time the screen becomes visible, not only on first create.
        AppStartTrace.setLauncherActivityOnResumeTime("com.dravotec.petnfans.activity.SettingActivity");
        super.onResume();

        loadRemoteSettings();
    }

    @Override
    public void onClick(View v) {

        int viewId = v.getId();

        // Network and login are checked before anything changes, so a failed check leaves the flag
        // and icon untouched.
        if (viewId == R.id.linearLayout2) {// 分享位置設定

            if (!isNetworkAvailable()) {
                return;
            }

            if (!checkLogin()) {
                ToastUtil.showLoginPrompt(context);
                return;
            }

            // The dialog is made non-cancelable so it stays up until an upload callback dismisses
            // it.
            progressDialog.setCancelable(false);
            progressDialog.show();

            // The flag and icon flip locally before the upload; the upload callbacks only show a
            // toast and leave the new local value in place. Sending 0 means off and 1 means on.
            if (UserPrefs.getBoolean(context, "com.dravotec.petnfans.APP_SETTING_SHARE_LOCATION")) {
                UserPrefs.putBoolean(context, "com.dravotec.petnfans.APP_SETTING_SHARE_LOCATION", false);
                shareLocationCheckBox.setBackgroundResource(R.drawable.setting_checkbox01);

                uploadShareLocation(0);
            } else {
                UserPrefs.putBoolean(context, "com.dravotec.petnfans.APP_SETTING_SHARE_LOCATION", true);
                shareLocationCheckBox.setBackgroundResource(R.drawable.setting_checkbox02);

                uploadShareLocation(1);
            }
        } else if (viewId == R.id.LinearLayout01) {
            clearCache();
        } else if (viewId == R.id.linearLayout1) {
            startActivity(new Intent(this, AboutUsActivity.class));
        } else if (viewId == R.id.linearLayout4) {
            // The notification toggle changes only the local preference; no server call is made
            // here.
            if (UserPrefs.getBoolean(context, "com.dravotec.petnfans.APP_SETTING_RECEIVES_NOTIFICATION")) {
                UserPrefs.putBoolean(context, "com.dravotec.petnfans.APP_SETTING_RECEIVES_NOTIFICATION", false);
                notificationCheckBox.setBackgroundResource(R.drawable.setting_checkbox01);
            } else {
                UserPrefs.putBoolean(context, "com.dravotec.petnfans.APP_SETTING_RECEIVES_NOTIFICATION", true);
                notificationCheckBox.setBackgroundResource(R.drawable.setting_checkbox02);
            }

        } else if (viewId == R.id.linearLayout3) {
            startActivity(new Intent(this, ContactUsActivity.class));
        } else if (viewId == R.id.LinearLayout02) {
            // 版本檢查
            progressDialog.setCancelable(false);
            // checkForUpdate shows the same dialog again, and its callbacks dismiss it.
            progressDialog.show();

            checkForUpdate();
        } else if (viewId == R.id.LinearLayout03) {
            // 選擇語言

            final String[] codes = new String[]{"zh", "en"};

            // Picking an item maps its index into codes, so choosing English (index 1) calls
            // changeLanguage with en.
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.common_select);

            builder.setItems(languages, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    changeLanguage(codes[which]);
                    dialog.dismiss();
                }
            });

            builder.show();
        }
    }

    private void changeLanguage(String code) {
        String currentLanguage;

        // Compares against the process default locale, not the stored preference, so picking the
        // language already in effect does nothing.
        currentLanguage = Locale.getDefault().getLanguage();

        Logger.debug(tag, currentLanguage);

        if (currentLanguage.equals(code)) {
            return;
        }

        NoopHooks.onEvent(context, "13");

        // The code is stored both through LocaleHelper and UserPreferences; onCreate reads the
        // latter to label the current language.
        LocaleHelper.persistLanguage(context, code);
        UserPreferences.setLanguage(context, code);

        // NEW_TASK plus CLEAR_TASK drops every activity in the task and restarts from
        // LaunchActivity, so all screens are rebuilt in the new language.
        Intent intent = new Intent(getApplicationContext(), LaunchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * 取得參考資料
     */
    private void loadRemoteSettings() {

        // Asks the server for this user's app settings using the stored id and token; only the
        // share-location value is used.
        RequestParams _params = new RequestParams();
        _params.put("user_id", UserPreferences.getUserId(context));
        _params.put("mode", "check_apps_setting");
        _params.put("app_id", "2");
        _params.put("user_token", UserPreferences.getUserToken(context));

        AppServerClient _client = new AppServerClient(context, new ActivityCallbacks.ApiResultListener() {

            @Override
            public void onResult(JSONObject response) {
                try {
                    if (context == null || isFinishing() || destroyed) {
                        return;
                    }

                    Logger.debug(tag, response.toString());

                    try {

                        // A value of exactly 0 turns sharing off and any other string turns it on.
                        // A missing content object or key throws JSONException and leaves the
                        // current state.
                        if (response.getJSONObject("content").getString("isUserShareLocation").equals("0")) {

                            UserPrefs.putBoolean(context, "com.dravotec.petnfans.APP_SETTING_SHARE_LOCATION", false);
                            shareLocationCheckBox.setBackgroundResource(R.drawable.setting_checkbox01);
                        } else {
                            UserPrefs.putBoolean(context, "com.dravotec.petnfans.APP_SETTING_SHARE_LOCATION", true);
                            shareLocationCheckBox.setBackgroundResource(R.drawable.setting_checkbox02);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Errors here only show a toast; this request never shows the progress dialog, so
                // there is nothing to dismiss.
                try {
                    if (context == null || isFinishing() || destroyed) {
                        return;
                    }
                    ToastUtil.showHttpError(context, statusCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int code, String message) {
                try {
                    if (context == null || isFinishing() || destroyed) {
                        return;
                    }
                    ToastUtil.showHttpError(context, code);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        _client.post(_params);
    }

    /**
     * 上傳分享計劃
     *
     * @param status 1 開啟, 0 關閉
     */
    private void uploadShareLocation(int status) {

        // gps_permission carries the new state as the string 0 or 1.
        RequestParams _params = new RequestParams();
        _params.put("user_id", UserPreferences.getUserId(context));
        _params.put("mode", "set_user_behavior");
        _params.put("app_id", "2");
        _params.put("gps_permission", status + "");
        _params.put("user_token", UserPreferences.getUserToken(context));

        AppServerClient _client = new AppServerClient(context, new ActivityCallbacks.ApiCallback() {
            @Override
            public void onSuccess() {
                try {
                    // Each callback returns early once the activity is gone, so it does not touch
                    // a dismissed dialog or dead views.
                    if (context == null || isFinishing() || destroyed) {
                        return;
                    }

                    progressDialog.dismiss();

                    ToastUtil.showToast(context, R.string.warning_update_success);
                    Logger.debug(tag, "shareLocation onComplete");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                try {
                    // Logged before the liveness check, so the failure is recorded even after the
                    // activity has finished.
                    Logger.debug(tag, "shareLocation onFail");

                    if (context == null || isFinishing() || destroyed) {
                        return;
                    }

                    progressDialog.dismiss();

                    ToastUtil.showHttpError(context, statusCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int code, String message) {
                try {
                    Logger.debug(tag, "shareLocation onError");

                    if (context == null || isFinishing() || destroyed) {
                        return;
                    }

                    progressDialog.dismiss();

                    ToastUtil.showHttpError(context, code);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        _client.post(_params);
    }

    /**
     * Shows the dialog, asks the server for the latest and forced versions, and compares them with
     * the stored version code.
     */
    public void checkForUpdate() {
        progressDialog.show();

        RequestParams _params = new RequestParams();
        _params.put("app_id", "2");
        _params.put("mode", "check_apps_start");

        AppServerClient _client = new AppServerClient(context, new ActivityCallbacks.ApiResultListener() {

            @Override
            public void onResult(JSONObject response) {
                try {

                    progressDialog.dismiss();
                    JSONObject content = response.getJSONObject("content");

                    // Both remote values arrive as strings; a non-numeric one throws
                    // NumberFormatException, which is caught below after the dialog has already
                    // been dismissed.
                    int currentVer = UserPrefs.getAppVersionCode(context);
                    int remoteForceVer = Integer.parseInt(content.getString("android_isforce_update"));
                    int remoteVer = Integer.parseInt(content.getString("android_version"));

                    Logger.debug(tag, content.toString());

                    // Either a higher forced version or a higher latest version shows the update
                    // prompt. For example, current 10, forced 9 and latest 12 reach the second
                    // branch, while current 12 and latest 12 reach the up-to-date toast. The last
                    // test always holds when reached, so it acts as the else case.
                    if (remoteForceVer > currentVer) {
                        ToastUtil.showUpdateRequired(context);
                    } else if (remoteVer > currentVer) {
                        ToastUtil.showUpdateRequired(context);
                    } else if (currentVer >= remoteVer) {
                        ToastUtil.showToast(context, getResources().getString(R.string.warning_setting_is_new_version));
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                try {
                    if (context == null || isFinishing() || destroyed) {
                        return;
                    }

                    progressDialog.dismiss();

                    ToastUtil.showHttpError(context, statusCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int code, String message) {
                try {
                    // Shows a generic error rather than one based on the status code.
                    if (context != null && !isFinishing() && !destroyed) {
                        progressDialog.dismiss();
                        ToastUtil.showError(context);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        _client.post(_params);
    }

    /**
     * Static with a weak reference, so a queued message does not keep a destroyed activity alive;
     * if the activity has been collected, the size is dropped.
     */
    static class FileSizeHandler extends Handler {
        private WeakReference<SettingActivity> activityRef;

        public FileSizeHandler(SettingActivity activity) {
            activityRef = new WeakReference<SettingActivity>(activity);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            SettingActivity activity = activityRef.get();
            if (activity != null) {
                // Reads the kilobyte count that loadCacheSize put under fileSize, so a value of 4
                // shows 4KB.
                activity.fileSizeTextView.setText(msg.getData().getInt("fileSize") + "KB");
            }
        }
    }

    /**
     * Finishes clearCache on the main thread once the worker has cleared the caches.
     */
    static class ClearCacheHandler extends Handler {
        private WeakReference<SettingActivity> activityRef;

        public ClearCacheHandler(SettingActivity activity) {
            activityRef = new WeakReference<SettingActivity>(activity);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            SettingActivity activity = activityRef.get();
            if (activity != null) {
                activity.progressDialog.dismiss();

                ToastUtil.showToast(activity, R.string.warning_clean_success);
                // Disables the clear-cache row so it cannot be tapped again on this screen, sets
                // the size to 0KB and asks the community feed to refresh.
                activity.findViewById(R.id.LinearLayout01).setEnabled(false);
                activity.fileSizeTextView.setText("0KB"); // 更新顯示狀態
                AppSessionUtil.refreshCommunityFeed(activity);
            }
        }
    }

    @Override
    protected void onStart() {
        // Recorded before the base onStart, matching the create and resume hooks.
        AppStartTrace.setLauncherActivityOnStartTime("com.dravotec.petnfans.activity.SettingActivity");
        super.onStart();
    }
}
