/*
 * Static helpers that read and write user settings in one private SharedPreferences file,
 * USERPROFILE, which every method here uses. Writers call commit, so each write has finished
 * before the call returns. Most methods do nothing, or return a fixed default such as an empty
 * string, 0 or null, when the context is null or the key is absent. Location is kept as two string
 * entries, and the coin balance goes through putString and getString.
 */
package com.dravotec.petnfans.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.location.Location;

public class UserPrefs {

    /* store long data, string data..*/
    public static void putString(Context context, String key, String value){
        if(context == null) return;
        SharedPreferences.Editor editor = context.getSharedPreferences("USERPROFILE", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static String getString(Context context, String key) {
        if(context == null) return "";
        SharedPreferences prefs = context.getSharedPreferences("USERPROFILE", Context.MODE_PRIVATE);
        return prefs.getString(key, "");
    }


    public static int getInt(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences("USERPROFILE", Context.MODE_PRIVATE);
        // Integer.MIN_VALUE marks a missing key, so a stored value can be told apart from no
        // value; this method and getBoolean need a non-null context.
        return prefs.getInt(key, Integer.MIN_VALUE);
    }


    public static boolean getBoolean(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences("USERPROFILE", Context.MODE_PRIVATE);
        return prefs.getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, Boolean value){
        if(context == null) return;
        SharedPreferences.Editor editor = context.getSharedPreferences("USERPROFILE", Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static void putLong(Context context, String key, long value){
        if(context == null) return;
        SharedPreferences.Editor editor = context.getSharedPreferences("USERPROFILE", Context.MODE_PRIVATE).edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public static long getLong(Context context, String key) {
        if(context == null) return 0;
        SharedPreferences prefs = context.getSharedPreferences("USERPROFILE", Context.MODE_PRIVATE);
        return prefs.getLong(key, 0);
    }

    public static SharedPreferences getPrefs(Context context){
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences("USERPROFILE", Context.MODE_PRIVATE);
    }

    public static int getAppVersionCode(Context context) {
        try {

            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Any failure, including a null context, is caught here and yields 0.
            return pInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    public static String getUserPetList(Context context) {
        if (context == null) {
            return "";
        }
        return getString(context, "com.dravotec.petnfans.PROPERTY_APP_USERPETLIST");
    }

    /**
     * Takes longitude before latitude.
     */
    public static void putLocation(Context context, Double longtitude, Double latitude) {
        if (context == null) {
            return;
        }

        final SharedPreferences prefs = context.getSharedPreferences("USERPROFILE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Each coordinate is saved in its string form, so 25.03 becomes "25.03", and getLocation
        // reads it back with Double.parseDouble.
        editor.putString("com.dravotec.petnfans.PROPERTY_APP_LATITUDE", latitude +"");
        editor.putString("com.dravotec.petnfans.PROPERTY_APP_LONGITUDE", longtitude + "");
        editor.commit();
    }

    public static Location getLocation(Context context) {

        if (context == null) {
            return null;
        }

        final SharedPreferences prefs = context.getSharedPreferences("USERPROFILE", Context.MODE_PRIVATE);

        Location loc = new Location("1");
        // When nothing has been saved, both entries default to the string 1, so the returned
        // Location has latitude and longitude 1.0.
        Double longtitude = Double.parseDouble(prefs.getString("com.dravotec.petnfans.PROPERTY_APP_LONGITUDE", "1"));
        Double latitude = Double.parseDouble(prefs.getString("com.dravotec.petnfans.PROPERTY_APP_LATITUDE", "1"));
        loc.setLatitude(latitude);
        loc.setLongitude(longtitude);
        return loc;
    }

    public static void setPetCoins(Context context, String coins) {
        putString(context, "com.dravotec.petnfans.USER_P_COIN", coins);

    }


    public static String getPetCoins(Context context) {
        if (context == null) {
            return "0";
        }

        String coins = getString(context, "com.dravotec.petnfans.USER_P_COIN");
        // An unset balance reads back as the empty string, which is returned as 0 here.
        if (coins.equals("")) {
            return "0";
        }
        return coins;
    }
}
