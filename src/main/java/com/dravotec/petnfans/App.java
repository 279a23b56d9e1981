/*
 * Application subclass that keeps static references to itself and applies the persisted language.
 * The base context is wrapped with that language before creation, and the locale is set again on
 * create and on every configuration change.
 */
package com.dravotec.petnfans;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.dravotec.loginlibrary.utils.LocaleHelper;

public class App extends Application {

    private static Context appContext;
    private static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = this;
        applyLocale();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate, so the saved language is read through newBase rather than this.
        super.attachBaseContext(LocaleHelper.wrapContext(newBase, getSavedLanguage(newBase)));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyLocale();
    }

    private void applyLocale() {
        // The persisted language is passed through getSupportedLanguage before it is applied.
        LocaleHelper.setLocale(this, LocaleHelper.getSupportedLanguage( this.getSavedLanguage(this) ));
    }

    private String getSavedLanguage(Context context) {
        return LocaleHelper.getPersistedLanguage(context);
    }

}
