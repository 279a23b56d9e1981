// Stand-in for the Facebook SDK's login manager (a sign-in service, not rebuilt): no SDK and no network.
// A sign-in hands back a login result for this install's stand-in account (an id made once and kept),
// with the token "fb-token-<id>" that the stand-in server accepts.
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.Random;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logOut() {
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        SharedPreferences prefs = activity.getSharedPreferences("facebook_stand_in", Context.MODE_PRIVATE);
        String userId = prefs.getString("user_id", null);
        if (userId == null) {
            userId = String.valueOf(100000000L + new Random().nextInt(900000000));
            prefs.edit().putString("user_id", userId).apply();
        }
        final LoginResult result = new LoginResult(new AccessToken("fb-token-" + userId, userId));
        final FacebookCallback<LoginResult> target = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (target != null) target.onSuccess(result);
            }
        });
    }
}
