/*
 * Cleanup hook whose single method accepts a context and does nothing.
 */
package com.dravotec.petnfans.hooks;

import android.content.Context;

public class NoopCleanup {
    public static void onCleanup(Context context) {
    }
}
