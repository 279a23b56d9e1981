/*
 * Hook stubs: isSupported always returns true, while onEvent and onStart do nothing.
 */
package com.dravotec.petnfans.hooks;

import android.content.Context;

public class NoopHooks {
    public static boolean isSupported(Context context) {
        return true;
    }

    public static void onEvent(Context context, String event) {
    }

    public static void onStart(Context context) {
    }
}
