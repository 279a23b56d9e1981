package com.dravotec.petnfans.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class AppSessionUtil {
    private static final String COMMUNITY_FEED = "CoummunityRefresh-Event";
    private static final String FANS_LIST = "RefrestFansList";
    private static final String FRIEND_LIST = "RefrestFriendList";
    private static final String NOTIFICATION_PAGE = "RefreshNotificationPage";
    private static final String PROFILE_PAGE = "RefrestProfilePage";

    public static void refreshNotifications(Context context) {
        send(context, NOTIFICATION_PAGE);
    }

    public static void refreshFans(Context context) {
        send(context, FANS_LIST);
    }

    public static void refreshFriendList(Context context) {
        send(context, FRIEND_LIST);
    }

    public static void refreshCommunityFeed(Context context) {
        send(context, COMMUNITY_FEED);
    }

    public static void refreshProfilePage(Context context) {
        send(context, PROFILE_PAGE);
    }

    private static void send(Context context, String action) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
    }
}
