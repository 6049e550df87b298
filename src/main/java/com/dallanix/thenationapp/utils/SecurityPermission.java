/*
 * Wraps Android's runtime checks and requests for the external-storage read and write permissions
 * on a given Activity. A caller checks first, requests only when the check returns false, and then
 * reads the user's answer in that Activity's permission-result callback by matching the request
 * code.
 */
package com.dallanix.thenationapp.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class SecurityPermission {
    Context context;
    /**
     * These codes come back as the requestCode of the Activity's permission-result callback,
     * telling the read answer (5) from the write answer (4), so they must stay distinct.
     */
    public static final int FILE_READ_PERMISSION_CODE = 5;
    public static final int FILE_WRITE_PERMISSION_CODE = 4;


    public SecurityPermission(Context context) {
        this.context = context;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static boolean checkStorageReadPermission(Activity context) {
        // This is true only when the permission is currently granted, and false when denied.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static boolean checkStorageWritePermission(Activity context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
    public static void requestReadPermission(Activity context) {
        if(ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // The request is asynchronous and returns nothing here; the outcome arrives later in
            // the Activity's callback with code 5.
            ActivityCompat.requestPermissions(context, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, FILE_READ_PERMISSION_CODE);
        } else {
            ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, FILE_READ_PERMISSION_CODE);
        }
    }
    public static void requestWritePermission(Activity context) {
        if(ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The outcome arrives later in the Activity's callback with code 4.
            ActivityCompat.requestPermissions(context, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, FILE_WRITE_PERMISSION_CODE);
        } else {
            ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, FILE_WRITE_PERMISSION_CODE);
        }
    }

}
