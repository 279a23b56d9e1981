package com.dravotec.petnfans.util;

import android.app.Dialog;
import android.content.Context;

import com.dravotec.loginlibrary.utils.MessageHelper;

public class LoadingDialogs {
    public static Dialog create(Context context) {
        return MessageHelper.createProgressDialog(context);
    }
}
