package com.dravotec.loginlibrary.utils;

import cz.msebera.android.httpclient.impl.client.BasicCookieStore;

/**
 * Keeps the login server's cookies for the life of the app.
 */
public class AppCookieStore extends BasicCookieStore {
}
