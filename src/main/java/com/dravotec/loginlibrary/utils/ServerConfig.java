/*
 * Resolves the API address from two stored numbers: the server slot and the app id, both saved
 * through UserPreferences by saveAppConfig. getServerUrl picks a server code from that pair, and
 * getApiUrl turns the code into a fixed URL string. An unset slot, an app id other than 2 or 3, or
 * a slot outside 0 to 2 makes getServerUrl return null.
 */
package com.dravotec.loginlibrary.utils;

import android.content.Context;
import android.util.Log;

public class ServerConfig {
    /**
     * Must run before any request, because the log messages below ask for setup in the application
     * class.
     */
    public static void saveAppConfig(Context context, int server, int appId) {
        UserPreferences.saveServerConfig(context, server, appId);
    }

    public static String getServerUrl(Context context) {
        int server = UserPreferences.getServer(context);
        // 999 means the server was never configured
        if(server == 999) {
            Log.e("LoginModule", "ERROR: Please setup server in application class");
            return null;
        }

        int appId = UserPreferences.getAppId(context);

        // For example, app id 2 with server 1 gives code 9, and app id 3 with server 1 gives code
        // 12. For app id 2 the codes run downward from slot 0, and for app id 3 they run upward.
        if(appId == 2) {
            switch (server) {
                case 0:
                    return getApiUrl(10);
                case 1:
                    return getApiUrl(9);
                case 2:
                    return getApiUrl(8);
                default:
                    return null;
            }
        }else if(appId == 3){
            switch (server) {
                case 0:
                    return getApiUrl(11);
                case 1:
                    return getApiUrl(12);
                case 2:
                    return getApiUrl(13);
                default:
                    return null;
            }
        }

        return null;
    }

    public static int getAppId(Context context) {
        int appId = UserPreferences.getAppId(context);
        // The 999 marker is logged but still returned, so callers such as UserApi send "999" as
        // app_id.
        if(appId == 999) {
            Log.e("LoginModule", "ERROR: Please setup appId in application class");
            return 999;
        }
        return appId;
    }

    /**
     * Unknown codes return an empty string, unlike getServerUrl, which returns null.
     */
    public final static String getApiUrl(int serverCode) {
        try {
            switch (serverCode) {
                case 8:
                    return "http://testing.alpha.example/2012_site/index.php/api4/apix";
                case 9:
                    return "http://prepro.alpha.example/2012_site/index.php/api4/apix";
                case 10:
                    return "https://www.alpha.example/api4/apix";
                case 11:
                    return "http://testing.beta.example/api/";
                case 12:
                    return "http://testing.beta.example/api/";
                case 13:
                    return "http://testing.beta.example/api/";
                default:
                    return "";
            }
        }catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
