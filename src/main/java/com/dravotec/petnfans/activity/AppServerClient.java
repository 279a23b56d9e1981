package com.dravotec.petnfans.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.dravotec.loginlibrary.utils.UserPreferences;
import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.register.ContactPhoneLoadTask;
import com.dravotec.petnfans.hooks.NoopInit;
import com.dravotec.petnfans.session.ApiUrls;
import com.dravotec.petnfans.session.UserPrefs;
import com.dravotec.petnfans.util.AppSessionUtil;
import com.dravotec.petnfans.util.Logger;
import com.dravotec.loginlibrary.utils.SchemeRegistryProvider;
import com.dravotec.petnfans.util.ToastUtil;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.conn.scheme.SchemeRegistry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppServerClient {
    private String tag = "***" + this.getClass().getSimpleName() + "***";
    boolean fromLaunchActivity = false;
    Context context;
    ActivityCallbacks.ApiCallback callback;
    ActivityCallbacks.ApiResultListener apiResultListener;

    public AppServerClient(Context context) {
        this.context = context;
        this.callback = null;
        this.apiResultListener = null;

        if (context == null) {
            return;
        }
        if (this.getClass() == null || context.getClass() == null) {
            return;
        }

    }

    public AppServerClient(Context context, ActivityCallbacks.ApiResultListener apiResultListener) {
        this.context = context;
        this.apiResultListener = apiResultListener;

        if (context == null) {
            return;
        }
        if (this.getClass() == null || context.getClass() == null) {
            return;
        }

    }

    public AppServerClient(Context context, ActivityCallbacks.ApiCallback callback) {

        this.context = context;
        this.callback = callback;

        if (context == null) {
            return;
        }
        if (this.getClass() == null || context.getClass() == null) {
            return;
        }
        if (context.getClass().getSimpleName().equals(LaunchActivity.class.getSimpleName())) {
            this.fromLaunchActivity = true;
        }

    }

    public void checkAppSetting() {

        RequestParams params2 = new RequestParams();
        params2.put("app_id", "2");
        params2.put("mode", "check_apps_start");

        this.apiResultListener = new ActivityCallbacks.ApiResultListener() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                try {
                    Logger.info(tag, "checkAppServerSetting onFail" + statusCode);

                    if (AppServerClient.this.callback != null) {
                        AppServerClient.this.callback.onFailure(statusCode, headers, responseBody, error);
                    } else {
                        ToastUtil.showHttpError(context, statusCode);
                    }

                    if (statusCode == 500) {
                        NoopInit.onInit(context);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int code, String errorMsg) {
                try {
                    Logger.error(tag, "checkAppServerSetting onError " + code);

                    if (AppServerClient.this.callback != null) {
                        AppServerClient.this.callback.onError(100, "ERROR_CONTENT_STRING_NULL");
                    } else if (context != null) {
                        ToastUtil.showNetworkError(context);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onResult(JSONObject obj) {
                try {
                    JSONObject content = obj.getJSONObject("content");

                    int currentVersion = UserPrefs.getAppVersionCode(context);
                    int latestVersion = Integer.parseInt(content.getString("android_isforce_update"));

                    if (!content.getString("isAndroidCanStart").equals("1")) {

                        if (AppServerClient.this.callback != null) {
                            AppServerClient.this.callback.onError(100, "ERROR_CONTENT_STRING_NULL");
                        } else {
                            ToastUtil.showNetworkError(context);
                        }

                    } else if (latestVersion > currentVersion) {

                        if (AppServerClient.this.callback != null) {
                            AppServerClient.this.callback.onError(300, "ERROR_VERSION_ERROR");
                        } else {
                            ToastUtil.showUpdateRequired(context);
                        }
                    } else {
                        if (AppServerClient.this.callback != null) {
                            AppServerClient.this.callback.onSuccess();
                        }
                    }

                    // CHECK IS PROMOTION
                    if (content.getString("isPromotion").equals("1")) {
                        UserPrefs.putBoolean(context, "com.dravotec.petnfans.APP_SETTING_IS_PROMOTION", true);
                    } else {
                        UserPrefs.putBoolean(context, "com.dravotec.petnfans.APP_SETTING_IS_PROMOTION", false);
                    }

                    // COMPARE VERSION
                    UserPrefs.putString(context, "PROPERTY_SERVER_APP_VERSION", content.getString("android_version"));
                    if (!content.getString("android_version").equals("" + UserPrefs.getAppVersionCode(context))) {
                        if (!(context instanceof BaseActivity)) {
                            ToastUtil.showToast(context, context.getResources().getString(R.string.warning_please_update_petnfans));
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                    if (AppServerClient.this.callback != null) {
                        AppServerClient.this.callback.onError(100, "ERROR_CONTENT_STRING_NULL");
                    } else {
                        ToastUtil.showNetworkError(context);
                    }

                }
            }
        };

        post(params2);
    }

    public void checkUser() {

        if (context == null)
            return;

        RequestParams params = new RequestParams();
        params.put("app_id", "2");
        params.put("mode", "check_user");

        if (UserPreferences.getUserId(context).equals("0")) {
            if (fromLaunchActivity && callback != null) {
                callback.onSuccess();
            }
            return;
        } else {
            params.put("user_id", UserPreferences.getUserId(context));
            params.put("user_token", UserPreferences.getUserToken(context));
        }

        this.apiResultListener = new ActivityCallbacks.ApiResultListener() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                try {
                    Logger.info(tag, "check_user onFail " + statusCode);

                    if (fromLaunchActivity && callback != null) {
                        AppServerClient.this.callback.onFailure(statusCode, headers, responseBody, error);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(int code, String errorMsg) {
                try {
                    Logger.error("checkUserId", "onErroronErroronErroronErroronErroronError");

                    if (fromLaunchActivity) {
                        if (AppServerClient.this.callback != null) {
                            AppServerClient.this.callback.onError(code, errorMsg);
                        }
                    } else if (code == 200) {
                        UserPreferences.clearAll(context);

                        Intent i = new Intent(context, LaunchActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                        ((Activity) context).finish();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onResult(JSONObject obj) {
                Logger.error("checkUserId", obj.toString());

                try {
                    if (!obj.isNull("content")) {
                        // SAVE COINS
                        if (!obj.getJSONObject("content").isNull("mark")) {
                            String mark = obj.getJSONObject("content").getString("mark");
                            if (mark.equals("")) {
                                UserPrefs.setPetCoins(context, "0");
                            } else if (!mark.equals(UserPrefs.getPetCoins(context))) {
                                UserPrefs.setPetCoins(context, obj.getJSONObject("content").getString("mark"));
                                AppSessionUtil.refreshNotifications(context);
                            }
                        }

                        // SAVE IS REGISTERD
                        if (!obj.getJSONObject("content").isNull("is_regist")) {
                            try {
                                JSONObject content = obj.getJSONObject("content");
                                UserPreferences.saveRegistStatus(context, content.getString("is_regist"), content.getString("is_facebook"), content.getString("is_email"), content.getString("is_phone"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    if (fromLaunchActivity && callback != null) {
                        AppServerClient.this.callback.onSuccess();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        post(params);
    }

    public void post(RequestParams params) {

        final String urlString = ApiUrls.getBaseUrl();

        com.loopj.android.http.AsyncHttpClient client = AppServerClient.createClient(context);
        client.post(urlString, params, new com.loopj.android.http.AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                try {
                    Logger.info(tag, statusCode + error.toString());

                    if (callback != null && !fromLaunchActivity) {
                        callback.onFailure(statusCode, headers, responseBody, error);
                    }
                    if (apiResultListener != null) {
                        apiResultListener.onFailure(statusCode, headers, responseBody, error);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String responseStr = new String(responseBody);

                    Logger.info(tag, responseStr);

                    if (responseStr.trim().isEmpty()) {
                        notifyError(100, "NUll CONTENT");
                        return;
                    }

                    JSONObject obj = new JSONObject(responseStr.trim());

                    if (obj.getString("rscode").equals("0")) {

                        if (apiResultListener != null) {
                            apiResultListener.onResult(obj);
                        }

                        if (callback != null && !fromLaunchActivity) {
                            callback.onSuccess();
                        }

                        if (!obj.isNull("mark")) {
                            JSONObject mark = obj.getJSONObject("mark");
                            if (UserPreferences.getLanguage(context).equals("zh")) {
                                ToastUtil.showToast(context, mark.getString("message_zh"));
                            } else {
                                ToastUtil.showToast(context, mark.getString("message_en"));
                            }

                            String newTotal = mark.getString("new_total");
                            if (!UserPrefs.getPetCoins(context).equals(newTotal)) {
                                UserPrefs.setPetCoins(context, mark.getString("new_total"));
                                AppSessionUtil.refreshNotifications(context);
                            }
                        }

                    } else if (obj.getString("rscode").equals("2")) {

                        notifyError(200, "2");

                    } else if (obj.getString("rscode").equals("3")) {

                        if (context != null) {
                            if (UserPreferences.getLanguage(context).equals("zh")) {
                                ToastUtil.showToast(context, obj.getString("content"));
                            } else {
                                if (!obj.isNull("en_content")) {
                                    ToastUtil.showToast(context, obj.getString("en_content"));
                                } else {
                                    ToastUtil.showToast(context, obj.getString("content"));
                                }
                            }
                        }

                        notifyError(200, "2");

                    } else {

                        if (!obj.isNull("zh_error")) {

                            if (UserPreferences.getLanguage(context).equals("zh")) {
                                notifyError(200, obj.getString("zh_error"));
                            } else {
                                notifyError(200, obj.getString("en_error"));
                            }

                        } else if (!obj.isNull("error")) {

                            notifyError(200, obj.getString("error"));

                        } else {

                            notifyError(200, "ERROR_CONTENT_NO_RECORD");

                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    notifyError(400, e.toString());
                }
            }
        });
    }

    private void notifyError(int code, String msg) {
        if (callback != null && !fromLaunchActivity) {
            callback.onError(code, msg);
        }
        if (apiResultListener != null) {
            apiResultListener.onError(code, msg);
        }
    }

    public void loadGiftTypes() {
        RequestParams params = new RequestParams();
        params.put("app_id", "2");
        params.put("mode", "get_gift_type_list");

        this.apiResultListener = new ActivityCallbacks.ApiResultListener() {
            @Override
            public void onResult(JSONObject obj) {

                try {
                    Logger.info(tag, obj.getJSONArray("content").toString());
                    UserPrefs.putString(context, "com.dravotec.petnfans.PROPERTY_APP_GIFT_TYPE_LIST", obj.getJSONArray("content").toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                loadGiftTypes();
            }

            @Override
            public void onError(int code, String errorMsg) {
                loadGiftTypes();
            }
        };

        post(params);
    }

    public static void uploadContacts(final Context context) {
        if (UserPrefs.getBoolean(context, "com.dravotec.petnfans.PROPERTY_APP_UPLOAD_CONTACT")) {

            try {
                final RequestParams params = new RequestParams();
                params.put("user_id", UserPreferences.getUserId(context));
                params.put("mode", "set_contact");
                params.put("app_id", "2");

                new ContactPhoneLoadTask(context, new ActivityCallbacks.ContactsListener() {
                    @Override
                    public void onContactsLoaded(JSONArray contacts) {
                        // CONTACTS ARE LOAD
                        UserPrefs.putBoolean(context, "com.dravotec.petnfans.PROPERTY_APP_UPLOAD_CONTACT", false);

                        // POST LOAD ARRAY
                        AppServerClient client = new AppServerClient(context);
                        params.put("contact", "" + contacts.toString());
                        client.post(params);
                    }
                }).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static AsyncHttpClient createClient(Context context) {

        SchemeRegistry schemeRegistry = new SchemeRegistryProvider().createSchemeRegistry();

        com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient(schemeRegistry);

        client.setUserAgent("Android OS VERSION" + Build.VERSION.SDK_INT + "| APP VERSION " + UserPrefs.getAppVersionCode(context) + "| Mobile MODEL " + Build.MODEL);
        client.setTimeout(15 * 1000);

        client.setURLEncodingEnabled(true);

        return client;
    }
}
