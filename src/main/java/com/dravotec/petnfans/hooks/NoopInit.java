/*
 * Init hook whose onInit ignores its context and does nothing.
 */
package com.dravotec.petnfans.hooks;

import android.content.Context;

public class NoopInit {
    @SuppressWarnings("unused")
    public static void onInit(Context context) {
    }
}
