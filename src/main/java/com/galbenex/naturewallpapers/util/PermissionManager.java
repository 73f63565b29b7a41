/*
 * Static wrappers over the runtime-permission API for external storage: a check for reading, a
 * check for writing, whether to explain the write request first, and one request for both.
 */
package com.galbenex.naturewallpapers.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionManager {

    public static boolean storageReadPermissionAllowed(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean writePermissionAllowed(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when the user has refused writing before without blocking further asks, so the caller
     * should explain before asking again.
     */
    public static boolean shouldShowExplanation(Activity activity) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Asks for writing and reading the storage; the answer comes to the activity's
     * onRequestPermissionsResult with requestCode.
     */
    public static void requestWriteStoragePermission(Activity activity, int requestCode) {
        // Both permissions go in one call, so the user meets one dialog flow and one callback
        // carries both results, in this order.
        ActivityCompat.requestPermissions(activity, new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
    }
}
