/*
 * Parent of the login screens. In onCreate it stores the activity as context, builds the shared
 * loading dialog and colours the status bar by app id, and attachBaseContext wraps each screen's
 * base context with the persisted language. Subclasses must call super.onCreate before using
 * context or loadingDialog, since both are set only there.
 */
package com.dravotec.loginlibrary;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import com.dravotec.loginlibrary.utils.LocaleHelper;
import com.dravotec.loginlibrary.utils.MessageHelper;
import com.dravotec.loginlibrary.utils.ServerConfig;
import com.dravotec.loginlibrary.utils.UserPreferences;

public class LoginBaseActivity extends AppCompatActivity {

    public Context context;
    /**
     * Progress dialog that subclasses show around server calls; one is created per activity in
     * onCreate.
     */
    public Dialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        loadingDialog = MessageHelper.createProgressDialog(context);

        // Only app id 2 initialises the stored language here.
        if (ServerConfig.getAppId(context) == 2) {
            UserPreferences.initLanguage(context);
        }

        // setStatusBarColor exists only from API 21, so older devices keep the theme's status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            if (ServerConfig.getAppId(context) == 3) {
                window.setStatusBarColor(Color.parseColor("#00b2da"));
            } else {
                window.setStatusBarColor(getResources().getColor(R.color.login_bg_color_1));
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // apply the persisted language to every activity
        super.attachBaseContext(LocaleHelper.wrapContext(newBase, LocaleHelper.getPersistedLanguage(newBase)));
    }
}
