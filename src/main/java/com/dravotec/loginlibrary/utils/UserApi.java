/*
 * Builds form parameters for the account calls and sends each one through HttpHelper.post with the
 * caller's callback. The calls cover verification, profile registration with an optional picture,
 * and registration by phone or email. Each request carries its operation name twice: as the mode
 * parameter and as the url argument. HttpHelper appends that argument only for app id 3, so for
 * app id 2 only mode carries it. The user id, app id, device token and user token are read from
 * storage at call time, through the Context saved in the constructor.
 */
package com.dravotec.loginlibrary.utils;

import android.content.Context;

import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class UserApi {
    private Context context;

    public UserApi(Context context) {
        this.context = context;
    }

    public void verifyUser(String identity, String openID, String code, String isNew,
                           HttpHelper.ResponseCallback callback) {
        RequestParams params = new RequestParams();

        params.put("mode", "set_verify_user");
        params.put("user_id", UserPreferences.getUserId(context));
        params.put("identity", identity);
        params.put("openid", openID);
        params.put("app_id", "" + ServerConfig.getAppId(context));
        params.put("device_token", UserPreferences.getRegId(context));
        params.put("device", "2");
        params.put("code", code);
        params.put("is_new", isNew);
        HttpHelper.post("set_verify_user", params, callback, context);
    }

    public void registerUserWithImage(String nickName, String location,
                                      File image, HttpHelper.ResponseCallback callback) {
        RequestParams params = new RequestParams();
        // RequestParams.put with a null or missing file throws. The exception is ignored, so
        // registration continues without a profile_image part.
        try {
            params.put("profile_image", image);
        }catch (Exception e) {
        }
        params.put("mode", "set_new_user");
        params.put("user_id", UserPreferences.getUserId(context));
        // Only the nickname is encoded in advance: "a b " is trimmed to "a b" and sent as "a+b".
        // The other fields are sent as given.
        params.put("nickname", urlEncode(nickName.trim()));
        params.put("location", location);
        params.put("app_id", "" + ServerConfig.getAppId(context));
        params.put("device_token", UserPreferences.getRegId(context));
        params.put("device", "2");
        params.put("user_token", UserPreferences.getUserToken(context));
        HttpHelper.post("set_new_user", params, callback, context);
    }

    /**
     * Register user without profile image
     */
    public void registerUser(String nickName, String location,
                                    HttpHelper.ResponseCallback callback) {
        // Passing null depends on the ignored exception in registerUserWithImage to leave the
        // image part out.
        registerUserWithImage(nickName, location, null, callback);
    }

    /**
     * Register by phone number
     */
    public void registerByPhone(String phone, String isNew,
                                HttpHelper.ResponseCallback callback) {
        RequestParams params = new RequestParams();
        params.put("mode", "set_phone_regist");
        params.put("app_id", "" + ServerConfig.getAppId(context));
        params.put("user_id", UserPreferences.getUserId(context));
        // For example, " 12 34 56 " becomes "123456". Only spaces are removed, so dashes or a
        // leading + stay.
        phone = phone.trim();
        phone = phone.replace(" ", "");
        params.put("phone", phone);
        params.put("is_new", isNew);
        HttpHelper.post("set_phone_regist", params, callback, context);
    }

    /**
     * Register by email
     */
    public void registerByEmail(String mailAddress, String isNew,
                                HttpHelper.ResponseCallback callback) {
        RequestParams params = new RequestParams();
        params.put("mode", "set_mail_regist");
        params.put("app_id", "" + ServerConfig.getAppId(context));
        params.put("user_id", UserPreferences.getUserId(context));
        // The address is only trimmed. Case and any inner spaces are kept.
        params.put("email", mailAddress.trim());
        params.put("is_new", isNew);
        HttpHelper.post("set_mail_regist", params, callback, context);
    }

    /**
     * UTF-8 is a charset every Java platform must support, so the empty-string fallback is not
     * expected to run. Spaces are encoded as '+'.
     */
    public static String urlEncode(String text) {
        try {
            return java.net.URLEncoder.encode(text, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * decode turns '+' back into a space, reversing urlEncode. A malformed % sequence throws
     * IllegalArgumentException, which is not caught here.
     */
    public static String urlDecode(String text) {
        try {
            return java.net.URLDecoder.decode(text, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }
}
