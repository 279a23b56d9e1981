package com.dravotec.loginlibrary.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;

public class LocaleHelper {
    private static HashMap<String, Locale> supportedLocales
            = new HashMap<String, Locale>(2) //Initial size
            {
                {
                    put("en", Locale.ENGLISH);
                    put("zh", Locale.CHINESE);
                }
            };

    public static String getPersistedLanguage(Context context) {
        return getSavedLanguage(
                context,
                Locale.getDefault().getLanguage());
    }

    public static void persistLanguage(Context context, String language) {
        saveLanguagePreference(context, language);
        applyLocaleToResources(context, language);
    }

    private static String getSavedLanguage(Context context, String defaultLanguage) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString("Locale.Helper.Selected.Language", defaultLanguage);
    }

    private static void saveLanguagePreference(Context context, String lang) {
        SharedPreferences sharedPreference =
                PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putString("Locale.Helper.Selected.Language", lang);
        editor.apply();
    }

    private static void applyLocaleToResources(Context context, String lang) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * Set the app resources locale to the supported locale for defLang
     */
    public static void setLocale(Context context, String defLang) {
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        Locale locale = toSupportedLocale(defLang);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
        }else {
            config.locale = locale;
        }

        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /**
     * Check whether "defLang" is supported. This is determine whether it's in the
     * {@link LocaleHelper#supportedLocales} keys.
     */
    private static boolean isSupportedLanguage(String defLang) {
        return supportedLocales.containsKey(defLang);
    }

    /**
     * Check supported languages by requesting the default argument. If it is supported then
     * return the value directly. If failed then return "en" as defaults
     * @param defLang Language to check
     */
    public static String getSupportedLanguage(String defLang) {
        return isSupportedLanguage(defLang) ? defLang : "en";
    }

    /**
     * Try to get the supported locale. If defLang is supported just return the
     * corresponding Locale. If not, return the platform default Locale when its
     * language is supported. Otherwise return English Locale as last resort
     */
    public static Locale toSupportedLocale(String defLang) {
        if(isSupportedLanguage(defLang)) return supportedLocales.get(defLang);

        Locale defaultLocale = Locale.getDefault();
        for(String key : supportedLocales.keySet()) {
            Locale locale = supportedLocales.get(key);
            if(TextUtils.equals(locale.getLanguage(),
                    defaultLocale.getLanguage()))
                return defaultLocale;
        }

        return Locale.ENGLISH;
    }

    public static Context wrapContext(Context context, String language) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return createLocalizedContext(context, language);
        }
        return context;
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Context createLocalizedContext(Context context, String language) {
        Resources resources = context.getResources();
        Locale locale = toSupportedLocale(language);
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        configuration.setLocales(new LocaleList(locale));

        return context.createConfigurationContext(configuration);
    }
}
