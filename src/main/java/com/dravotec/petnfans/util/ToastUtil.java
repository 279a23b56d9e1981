package com.dravotec.petnfans.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.dravotec.loginlibrary.utils.MessageHelper;
import com.dravotec.petnfans.R;

public class ToastUtil {
    public static void showToast(Context context, String message) {
        MessageHelper.showToast(context, message);
    }

    public static void showToast(Context context, int resId) {
        MessageHelper.showToast(context, resId);
    }

    public static void showHttpError(Context context, int statusCode) {
        MessageHelper.showErrorToast(context, statusCode);
    }

    public static void showError(Context context) {
        showToast(context, R.string.warning_error);
    }

    public static void showNetworkError(Context context) {
        showToast(context, R.string.warning_network_problem);
    }

    public static void showServerError(Context context) {
        showToast(context, R.string.login_warning_server_error);
    }

    public static void showLoginPrompt(Context context) {
        showToast(context, R.string.toast_util_login_prompt);
    }

    public static void showUpdateRequired(Context context) {
        ConfirmDialog dialog = new ConfirmDialog(context);
        dialog.setMessage(R.string.warning_please_update_petnfans);
        dialog.show();
    }

    public static void showErrorDialog(LayoutInflater inflater, Context context, String message) {
        ConfirmDialog dialog = new ConfirmDialog(context);
        dialog.setMessage(message);
        dialog.show();
    }

    public static void showAlert(Context context, int resId, final View.OnClickListener listener) {
        final ConfirmDialog dialog = new ConfirmDialog(context);
        dialog.setMessage(resId);
        dialog.setCancelable(false);
        dialog.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onClick(v);
            }
        });
        dialog.show();
    }
}
