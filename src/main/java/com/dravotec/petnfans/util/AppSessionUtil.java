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

    public static void update(Context context) {
        send(context, FANS_LIST);
    }

    public static void markFansChanged(Context context) {
        send(context, FANS_LIST);
    }

    public static void refreshUserToken(Context context) {
        send(context, FANS_LIST);
    }

    public static void refreshFriendList(Context context) {
        send(context, FRIEND_LIST);
    }

    public static void refreshFriends(Context context) {
        send(context, FRIEND_LIST);
    }

    public static void markSingleFeedChanged(Context context) {
        send(context, COMMUNITY_FEED);
    }

    public static void checkSession(Context context) {
        send(context, COMMUNITY_FEED);
    }

    public static void refreshPetList(Context context) {
        send(context, COMMUNITY_FEED);
    }

    public static void notifyPetDeleted(Context context) {
        send(context, COMMUNITY_FEED);
    }

    public static void clearSession(Context context) {
        send(context, COMMUNITY_FEED);
    }

    public static void onPetSaved(Context context) {
        send(context, PROFILE_PAGE);
    }

    public static void notifyPetListLoaded(Context context) {
        send(context, PROFILE_PAGE);
    }

    private static void send(Context context, String action) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
    }
}
