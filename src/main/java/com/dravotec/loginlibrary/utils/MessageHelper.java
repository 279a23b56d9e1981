/*
 * Shows short blue info toasts, builds a transparent loading dialog with no title, maps HTTP
 * failure status codes to localized toast messages, and builds a simple message dialog with one
 * button. Toasts use a different library depending on the OS version: SuperToast below Android 7.1
 * (N_MR1) and StyledToast from 7.1 on. Both get text size 14, a duration of 1000 and the same
 * colour.
 */
package com.dravotec.loginlibrary.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Window;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.johnpersano.supertoasts.library.SuperToast;
import com.github.johnpersano.supertoasts.library.utils.PaletteUtils;
import com.dravotec.loginlibrary.R;

import lib.toast.styled.StyledToast;

public class MessageHelper {
    public static void showToast(Context context, int msgId) {
        // A null context returns quietly, so callers do not need to check. This overload looks up
        // the string resource and then hands off to the String overload.
        if(context == null) return;
        String message = context.getString(msgId);
        showToast(context, message);
    }

    public static void showToast(Context context, String msg) {
        if(context == null) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            SuperToast toast = new SuperToast(context);
            toast.setAnimations(2);
            toast.setDuration(1000);
            toast.setColor(PaletteUtils.getSolidColor("2196F3"));
            toast.setTextSize(14);
            toast.setText(msg);
            toast.show();
        } else {
            // StyledToast.Config is global state. It is reset before configuring so that settings
            // made by other callers do not carry over, and apply makes the new settings take
            // effect for the toast built next.
            StyledToast.Config.reset();
            StyledToast.Config.getInstance()
                    .setTextSize(14)
                    .setInfoColor(PaletteUtils.getSolidColor("2196F3"))
                    .apply();
            StyledToast.info(context, msg, 1000, true).show();
        }
    }

    public static Dialog createProgressDialog(Context context) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alertview_progress_loading);
        // The transparent window background means only the layout's own content is visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    /**
     * Status 500 shows the server-error text and 404 the network-problem text. Every other code
     * shows the text asking the user to check Wi-Fi or 3G settings. A null context shows nothing.
     */
    public static void showErrorToast(Context context, int statusCode) {
        if(null != context) {
            if (statusCode == cz.msebera.android.httpclient.HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                MessageHelper.showToast(context,
                        R.string.login_warning_server_error);
            } else if (statusCode == cz.msebera.android.httpclient.HttpStatus.SC_NOT_FOUND) {
                MessageHelper.showToast(context,
                        R.string.login_warning_network_problem);
            } else {
                MessageHelper.showToast(context,
                        R.string.login_warning_please_check_wifi_or_3g_setting);
            }
        }
    }

    /**
     * Unlike the toast helpers, this needs a non-null context. The dialog is returned built but
     * not shown, so the caller must call show().
     */
    public static MaterialDialog showDialog(Context context, int resId) {
        return buildDialog(context, context.getString(resId));
    }

    /**
     * The dialog's only button, the positive one, is labelled with the login_cancel string.
     */
    public static MaterialDialog buildDialog(Context context, CharSequence message) {
        return
                new MaterialDialog.Builder(context)
                        .content(message)
                        .positiveText(R.string.login_cancel)
                        .build();
    }
}
