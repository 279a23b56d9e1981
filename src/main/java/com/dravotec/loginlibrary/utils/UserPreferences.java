/*
 * Reads and writes one private preferences file, "USERPROFILE", holding the signed-in user's
 * profile fields and registration flags. It also keeps a login counter, a saved login status with
 * its JSON, a verification timer, the chosen language and server and app ids. Each getter returns
 * a fixed default when its key is absent: mostly "" or "0" for strings, 0 for the counter and
 * timer, and 999 for the server and app ids. saveUserInfo fills most profile keys from a server
 * JSON object and resets the counter, while initLanguage picks and applies the UI locale at
 * startup from the stored language and user id. Every write goes through apply, so values are
 * visible to reads at once and reach disk asynchronously.
 */
package com.dravotec.loginlibrary.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import com.dravotec.loginlibrary.R;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the user's profile, login state, language and server settings in shared preferences.
 */
public class UserPreferences {

    /**
     * Stored under a key without the package prefix that most profile keys carry; getRegId returns
     * "" until this runs.
     */
    public static void setRegId(Context context, String regId){
        SharedPreferences prefs = context.getSharedPreferences("USERPROFILE", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("PROPERTY_REG_ID", regId);
        editor.apply();
    }
    public static String getRegId(Context context){
        SharedPreferences prefs = context.getSharedPreferences("USERPROFILE", Context.MODE_PRIVATE);
        return prefs.getString("PROPERTY_REG_ID", "");
    }

    public static String getUserId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("USERPROFILE", Context.MODE_PRIVATE);
        // "0" is the no-user value; initLanguage treats it as signed out and re-detects the
        // language.
        return prefs.getString("com.dravotec.petnfans.PROPERTY_APP_USERID", "0");
    }
    public static String getUserNickname(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("USERPROFILE", Context.MODE_PRIVATE);
        return prefs.getString("com.dravotec.petnfans.PROPERTY_APP_USERPRONICKNAME", "");
    }
    public static String getUserProfileImage(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("USERPROFILE", Context.MODE_PRIVATE);
        return prefs.getString("com.dravotec.petnfans.PROPERTY_APP_USERPROFILEIMAGE", "");
    }
    public static String getUserToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("USERPROFILE", Context.MODE_PRIVATE);
        return prefs.getString("com.dravotec.petnfans.PROPERTY_APP_USERTOKEN", "");
    }
    public static String getReceiverAddress(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("USERPROFILE", Context.MODE_PRIVATE);
        return prefs.getString("com.dravotec.petnfans.PROPERTY_APP_USER_RECEIVER_ADDRESS", "");
    }
    public static String getReceiverName(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("USERPROFILE", Context.MODE_PRIVATE);
        return prefs.getString("com.dravotec.petnfans.PROPERTY_APP_USER_RECEIVER_NAME", "");
    }
    public static String getReceiverPhone(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("USERPROFILE", Context.MODE_PRIVATE);
        return prefs.getString("com.dravotec.petnfans.PROPERTY_APP_USER_RECEIVER_PHONE", "");
    }

    public static void setReceiverAddress(Context context, String receiver_address) {
        SharedPreferences prefs = context.getSharedPreferences("USERPROFILE", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("com.dravotec.petnfans.PROPERTY_APP_USER_RECEIVER_ADDRESS", receiver_address);
        editor.apply();
    }
    public static void setReceiverName(Context context, String receiver_name) {
        SharedPreferences prefs = context.getSharedPreferences("USERPROFILE", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("com.dravotec.petnfans.PROPERTY_APP_USER_RECEIVER_NAME", receiver_name);
        editor.apply();
    }
    public static void setReceiverPhone(Context context, String receiver_phone) {
        SharedPreferences prefs = context.getSharedPreferences("USERPROFILE", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("com.dravotec.petnfans.PROPERTY_APP_USER_RECEIVER_PHONE", receiver_phone);
        editor.apply();
    }
    public static String getIsRegist(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("USERPROFILE", Context.MODE_PRIVATE);
        return prefs.getString("com.dravotec.petnfans.PROPERTY_APP_IS_REGIST", "0");
    }
    public static String getRegistFacebook(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("USERPROFILE", Context.MODE_PRIVATE);
        return prefs.getString("PROPERTY_APP_REGIST_FACEBOOK", "0");
    }
    public static String getRegistEmail(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("USERPROFILE", Context.MODE_PRIVATE);
        return prefs.getString("PROPERTY_APP_REGIST_EMAIL", "0");
    }
    public static String getRegistPhone(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("USERPROFILE", Context.MODE_PRIVATE);
        return prefs.getString("PROPERTY_APP_REGIST_PHONE", "0");
    }

    /**
     * All four flags go through one editor and apply together; saveUserInfo writes the same keys
     * from server JSON.
     */
    public static void saveRegistStatus(Context context, String is_regist, String is_facebook, String is_email, String is_phone) {
        SharedPreferences prefs = context.getSharedPreferences("USERPROFILE", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("com.dravotec.petnfans.PROPERTY_APP_IS_REGIST", is_regist);
        editor.putString("PROPERTY_APP_REGIST_FACEBOOK", is_facebook);
        editor.putString("PROPERTY_APP_REGIST_EMAIL", is_email);
        editor.putString("PROPERTY_APP_REGIST_PHONE", is_phone);
        editor.apply();
    }

    public static String getUserRegion(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("USERPROFILE", Context.MODE_PRIVATE);
        return prefs.getString("com.dravotec.petnfans.PROPERTY_APP_USERPROFILEREGION", "");
    }
    public static String getUserJson(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("USERPROFILE", Context.MODE_PRIVATE);
        return prefs.getString("com.dravotec.petnfans.PROPERTY_APP_USERJSON", "");
    }
    public static void incrementLoginCount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("USERPROFILE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // An absent key counts as 0, so the first call stores 1; saveUserInfo puts it back to 0.
        int count = prefs.getInt("PROPERTY_APP_LOGIN_STATUS_LOGIN_COUNT", 0) + 1;
        editor.putInt("PROPERTY_APP_LOGIN_STATUS_LOGIN_COUNT", count);
        editor.apply();
    }
    public static int getLoginCount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("USERPROFILE", Context.MODE_PRIVATE);
        return prefs.getInt("PROPERTY_APP_LOGIN_STATUS_LOGIN_COUNT", 0);
    }
    public static void saveUserInfo(Context context, JSONObject jobj) {
        // A null context returns silently, but jobj must be non-null.
        if(context == null){ return; }
        SharedPreferences prefs = context.getSharedPreferences("USERPROFILE", Context.MODE_PRIVATE);
        // save user information
        SharedPreferences.Editor editor = prefs.edit();
        // user_id, nickname and profile_image are required: getString throws if one is missing and
        // jumps to the outer catch, skipping the rest. For example, with user_token present and
        // user_id missing, only the token is put and then applied.
        try {
            // isNull is true for a missing key or a JSON null, so an absent token leaves the
            // previously stored one in place.
            if(!jobj.isNull("user_token")) editor.putString("com.dravotec.petnfans.PROPERTY_APP_USERTOKEN", jobj.getString("user_token"));
            editor.putString("com.dravotec.petnfans.PROPERTY_APP_USERID", jobj.getString("user_id"));
            editor.putString("com.dravotec.petnfans.PROPERTY_APP_USERPRONICKNAME", jobj.getString("nickname"));
            editor.putString("com.dravotec.petnfans.PROPERTY_APP_USERPROFILEIMAGE", jobj.getString("profile_image"));

            // optString gives "" for missing address, receiver or location fields. A missing flag
            // throws instead, and this inner catch lets the full JSON and counter reset still be
            // saved. For example, if is_email is missing, is_regist and is_facebook are written,
            // but is_email, is_phone and location are not.
            try {
                editor.putString("com.dravotec.petnfans.PROPERTY_APP_USER_RECEIVER_ADDRESS", jobj.optString("address"));
                editor.putString("com.dravotec.petnfans.PROPERTY_APP_USER_RECEIVER_NAME", jobj.optString("receiver_name"));
                editor.putString("com.dravotec.petnfans.PROPERTY_APP_USER_RECEIVER_PHONE", jobj.optString("receiver_phone"));

                editor.putString("com.dravotec.petnfans.PROPERTY_APP_IS_REGIST", jobj.getString("is_regist"));
                editor.putString("PROPERTY_APP_REGIST_FACEBOOK", jobj.getString("is_facebook"));
                editor.putString("PROPERTY_APP_REGIST_EMAIL", jobj.getString("is_email"));
                editor.putString("PROPERTY_APP_REGIST_PHONE", jobj.getString("is_phone"));

                editor.putString("com.dravotec.petnfans.PROPERTY_APP_USERPROFILEREGION", jobj.optString("location"));
            }catch (JSONException e){
                e.printStackTrace();
            }

            // The full JSON and the counter reset are reached only when the required fields above
            // parsed.
            editor.putString("com.dravotec.petnfans.PROPERTY_APP_USERJSON", jobj.toString());
            editor.putInt("PROPERTY_APP_LOGIN_STATUS_LOGIN_COUNT", 0);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs even after a JSONException, committing whatever keys were put before the failure.
        editor.apply();
    }

    public static void setLanguage(Context context, String lang){
        if(context == null){ return; }

        // Locale.setDefault changes the process-wide default, which initLanguage reads through
        // Locale.getDefault.
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;

        // The fresh Configuration carries only the locale. It is applied to the application
        // context's resources, using the given context's display metrics.
        context.getApplicationContext().getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());

        SharedPreferences prefs = context.getSharedPreferences("USERPROFILE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("com.dravotec.petnfans.PROPERTY_APP_LANGUAGE", lang);
        editor.apply();
    }
    public static String getLanguage(Context context){
        // Returns null for a null context and "" when no language has been saved.
        if(context == null){ return null; }
        SharedPreferences prefs = context.getSharedPreferences("USERPROFILE", Context.MODE_PRIVATE);
        return prefs.getString("com.dravotec.petnfans.PROPERTY_APP_LANGUAGE", "");
    }
    public static void applyLanguage(Context context){
        if(context == null){ return; }

        String lang = getLanguage(context);

        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;

        context.getApplicationContext().getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }
    public static void initLanguage(Context context){
        // Re-detects when no language is stored or no user id is stored, so every signed-out start
        // derives the language again. Otherwise it reapplies the saved one.
        if(getLanguage(context).equals("") || getUserId(context).equals("0")) {
            String lang = Locale.getDefault().getLanguage();
            // With no device language, the resource string language_test decides: "zh" there
            // selects Chinese, anything else English.
            if (lang.isEmpty()) {
                boolean isChinese = (context.getString(R.string.language_test).equals("zh"));
                if (isChinese) setLanguage(context, "zh");
                else setLanguage(context, "en");
            } else {
                // "zh" or "ch" map to Chinese and everything else to English; a device set to "fr"
                // stores and applies "en".
                if (lang.equals("zh") || lang.equals("ch")) {
                    setLanguage(context, "zh");
                } else setLanguage(context, "en");
            }
        }
        else{
            applyLanguage(context);
        }
    }

    /**
     * Code and JSON text are stored together, and jobj must be non-null. clearLoginStatus sets
     * both to "" rather than removing them, so the getters return "" either way.
     */
    public static void saveLoginStatus(Context context, String loginStatusCode, JSONObject jobj){
        SharedPreferences prefs = context.getSharedPreferences("USERPROFILE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("PROPERTY_APP_LOGIN_STATUS", loginStatusCode);
        editor.putString("PROPERTY_APP_LOGIN_STATUS_JSON", jobj.toString());
        editor.apply();
    }
    public static String getLoginStatus(Context context){
        SharedPreferences prefs = context.getSharedPreferences("USERPROFILE", Context.MODE_PRIVATE);
        return prefs.getString("PROPERTY_APP_LOGIN_STATUS", "");
    }
    public static String getLoginStatusJson(Context context){
        SharedPreferences prefs = context.getSharedPreferences("USERPROFILE", Context.MODE_PRIVATE);
        return prefs.getString("PROPERTY_APP_LOGIN_STATUS_JSON", "");
    }
    public static void saveVerificationTimer(Context context, long timer){
        SharedPreferences prefs = context.getSharedPreferences("USERPROFILE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("PROPERTY_APP_LOGIN_VERIFICATION_TIMER", timer);
        editor.apply();
    }
    /**
     * Returns the value as saved, or 0 if saveVerificationTimer never ran.
     */
    public static long getVerificationTimer(Context context){
        SharedPreferences prefs = context.getSharedPreferences("USERPROFILE", Context.MODE_PRIVATE);
        return prefs.getLong("PROPERTY_APP_LOGIN_VERIFICATION_TIMER", 0);
    }
    public static void clearLoginStatus(Context context){
        if(context == null) return;
        SharedPreferences prefs = context.getSharedPreferences("USERPROFILE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("PROPERTY_APP_LOGIN_STATUS", "");
        editor.putString("PROPERTY_APP_LOGIN_STATUS_JSON", "");
        editor.apply();
    }
    /**============================================= Server Config ==============================================**/
    public static void saveServerConfig(Context context, int appServer, int appId){
        SharedPreferences prefs = context.getSharedPreferences("USERPROFILE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("PROPERTY_APP_SERVER", appServer);
        editor.putInt("PROPERTY_APP_ID", appId);
        editor.apply();
    }
    /**
     * Both this and getAppId return 999 until saveServerConfig has stored values.
     */
    public static int getServer(Context context){
        SharedPreferences prefs = context.getSharedPreferences("USERPROFILE", Context.MODE_PRIVATE);
        return prefs.getInt("PROPERTY_APP_SERVER", 999);
    }
    public static int getAppId(Context context){
        SharedPreferences prefs = context.getSharedPreferences("USERPROFILE", Context.MODE_PRIVATE);
        return prefs.getInt("PROPERTY_APP_ID", 999);
    }

    public static void clearAll(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("USERPROFILE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Removes every key in the file, including language, server config and registration id.
        // Later reads then return defaults, for example getUserId "0" and getServer 999.
        editor.clear();
        editor.apply();
    }
}
