/*
 * Runs pushed intents one at a time on the IntentService worker thread. onHandleIntent decides
 * whether to notify, and showNotification posts a notification on the "push" channel whose tap
 * opens LaunchActivity.
 */
package com.dravotec.petnfans.gcm;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.LaunchActivity;
import com.dravotec.petnfans.session.UserPrefs;

/**
 * Started by GcmBroadcastReceiver for a pushed message: shows it as a notification that opens the app when the
 * notification setting is on, then lets the receiver's wake lock go.
 */
public class GcmIntentService extends IntentService {

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String message = intent.getStringExtra("message");
        // Intents without a message extra, or with the notification preference off, post nothing
        // but still reach the wake lock release below.
        if (message != null && UserPrefs.getBoolean(this, "com.dravotec.petnfans.APP_SETTING_RECEIVES_NOTIFICATION")) {
            showNotification(message);
        }
        // Must run on every path, because the receiver started this service with
        // startWakefulService and its wake lock is held until this call.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void showNotification(String message) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Android 8.0 and later drop notifications that have no channel; the channel id stays
        // "push", so calling this for each message is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("push", getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, LaunchActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "push")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(open)
                .setAutoCancel(true);
        // The fixed id 1 makes each new message replace the previous notification instead of
        // adding another.
        manager.notify(1, builder.build());
    }
}
