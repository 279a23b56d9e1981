// Stand-in for Play services' connection result (not served here).
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
}
