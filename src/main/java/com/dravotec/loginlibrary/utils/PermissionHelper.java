/*
 * Checks and requests Android runtime permissions for the single Activity it was given. Requests
 * are made only for permissions not yet granted. The platform delivers the results to that
 * Activity's onRequestPermissionsResult with the request code passed in.
 */
package com.dravotec.loginlibrary.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

    private Activity activity;

    public PermissionHelper(Activity parent) {
        activity = parent;
    }

    public boolean hasPermission(String permission) {
        return ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Stops at the first permission that is not granted. An empty array returns true.
     */
    public boolean hasPermissions(String[] permissions) {
        boolean isMissingResult = false;

        for(String permission : permissions) {
            if(ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                continue;
            }else {
                isMissingResult = true;
                break;
            }
        }

        return !isMissingResult;
    }

    public void requestPermission(String permission, int requestCode) {
        // If the permission is already granted, nothing is requested, so no result arrives for
        // this request code.
        if(ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{permission},
                    requestCode);
        }
    }

    public void requestPermissions(String[]permissions, int requestCode) {
        List<String> missingPermissions = new ArrayList<String>();

        for(String permission : permissions) {
            if(ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }else {
                continue;
            }
        }

        // For example, asking for camera and storage with camera already granted requests only
        // storage. If nothing is missing, no prompt appears and no result callback comes.
        if(missingPermissions.size() > 0) {
            ActivityCompat.requestPermissions(activity,
                    missingPermissions.toArray(new String[missingPermissions.size()]),
                    requestCode);
        }
    }
}
