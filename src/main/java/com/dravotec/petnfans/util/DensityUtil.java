package com.dravotec.petnfans.util;

import android.content.Context;

public class DensityUtil {
    private static float density;

    public static void init(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    public static float dpToPx(Context context, int dp) {
        if (density == 0) {
            init(context);
        }
        return dp * density;
    }
}
