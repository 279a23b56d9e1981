package com.dravotec.petnfans;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravotec.petnfans.activity.LaunchActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The README's start command (not part of the test run): does the host's part only. Starts the server, launches
 * LaunchActivity with the real application and manifest (optionally a deep link: -Duri=...), answers the permission
 * request as a user who allows it, starts each activity that the app starts, lets the looper and the network settle,
 * and prints the screen reached.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        TestSupport.server();
        String uri = System.getProperty("uri");
        Intent intent = uri == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        Activity activity = Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
        if (shadowOf(activity).getLastRequestedPermission() != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
            activity.onRequestPermissionsResult(0, new String[] {Manifest.permission.READ_CONTACTS},
                    new int[] {PackageManager.PERMISSION_GRANTED});
        }
        for (int step = 0; step < 10; step++) {
            for (int i = 0; i < 100; i++) {
                shadowOf(getMainLooper()).idle();
                Thread.sleep(30);
            }
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            while (next != null && next.intent.getComponent() == null) { // e.g. the permission request
                next = shadowOf(activity).getNextStartedActivityForResult();
            }
            if (next == null) break;
            activity = Robolectric.buildActivity(
                    Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class), next.intent)
                    .setup().get();
        }
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("Screen: " + activity.getClass().getName());
        System.out.println("Title: " + activity.getTitle());
        System.out.println("Texts: " + texts);
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
