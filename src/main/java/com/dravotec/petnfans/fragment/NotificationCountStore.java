/*
 * Stores the unread-notification count as a long in UserPrefs under one fixed key; the getter
 * narrows it to int and the setter widens it back.
 */
package com.dravotec.petnfans.fragment;

import android.content.Context;

import com.dravotec.petnfans.session.UserPrefs;

public class NotificationCountStore {
    public static int getNotificationCount(Context context) {
        return (int) UserPrefs.getLong(
                context, "com.dravotec.petnfans.PROPERTY_APP_NUMBER_OF_NOTIFICATION");
    }

    public static void setNotificationCount(Context context, int count) {
        UserPrefs.putLong(
                context, "com.dravotec.petnfans.PROPERTY_APP_NUMBER_OF_NOTIFICATION", count);
    }
}
