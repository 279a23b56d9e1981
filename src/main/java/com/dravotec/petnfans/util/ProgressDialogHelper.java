package com.dravotec.petnfans.util;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressDialogHelper {
    private final ProgressDialog dialog;

    public ProgressDialogHelper(Context context) {
        dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    }

    public void setMessage(int resId) {
        dialog.setMessage(dialog.getContext().getString(resId));
    }

    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
    }

    public void setMax(int max) {
        dialog.setMax(max);
    }

    public void setProgress(int progress) {
        dialog.setProgress(progress);
    }

    public void setDone(boolean done) {
        dialog.setIndeterminate(done);
    }

    public void show() {
        dialog.setIndeterminate(false);
        dialog.setProgress(0);
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
