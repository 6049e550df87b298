/*
 * Shows a privacy policy dialog until the user accepts it, then gets the storage permissions and
 * opens MainActivity. Acceptance is kept as a boolean in the "the_nation_app" shared preferences,
 * so later launches skip the dialog and call start() at once. On Android 6.0 and up, start() goes
 * through checkPermissions, which asks only for the permissions not yet granted. The main screen
 * then opens from onRequestPermissionsResult whatever the user chose. When nothing is missing, or
 * on older versions, startApp runs directly. startApp finishes this activity, so Back from
 * MainActivity does not return here.
 */
package com.dallanix.thenationapp;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class SplashScreen extends Activity {

    /**
     * Overwritten from preferences in every onCreate; it is true when the key has never been
     * written.
     */
    private static boolean isFirstTime = true;

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to open
     * the main screen.
     */
    private static final int PERMISSIONS_REQUEST = 1234;

    private static final int REQUEST_OVERLAY_PERMISSION = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final SharedPreferences mainPrefs = getSharedPreferences("the_nation_app",
                Context.MODE_PRIVATE);

        // A missing key defaults to true, so a fresh install shows the dialog.
        isFirstTime = mainPrefs.getBoolean("firstTime", true);

        if (isFirstTime){

            final Dialog dialog = new Dialog(this);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            // The dialog can't be dismissed by Back or by an outside tap, so Accept is the only
            // way forward.
            dialog.setCancelable(false);

            dialog.setCanceledOnTouchOutside(false);

            dialog.setContentView(R.layout.privacy_policy);

            Button acceptBtn = (Button) dialog.findViewById(R.id.accept_terms);

            acceptBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is stored on Accept, so the policy shows on each launch until it is
                    // accepted.
                    Editor edit = mainPrefs.edit();

                    edit.putBoolean("firstTime", false);

                    edit.apply();

                    // The dialog is dismissed before start() because startApp finishes this
                    // activity.
                    dialog.dismiss();
                    start();
                }
            });

            dialog.show();

        } else {

        start();

        }
    }

    private void start() {
        //If Android version is below 6.0, go to the app straight
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Runtime permissions exist only from 6.0, so the check runs just there.
            checkPermissions();
        } else {
            startApp(false);
        }
    }

    private void checkPermissions(){
        String[] neededPermissions = requiredPermissionsStillNeeded();

        if(neededPermissions.length == 0){
            startApp(false);
        } else {
            //request permissions if needed
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The answer comes back asynchronously in onRequestPermissionsResult with
                // PERMISSIONS_REQUEST.
                requestPermissions(neededPermissions, PERMISSIONS_REQUEST);
            }
        }
    }

    /**
     * Triggers the app to load
     * @param deferAction unused
     */
    private void startApp(boolean deferAction){
        final Intent startApp = new Intent(SplashScreen.this, MainActivity.class);

        startActivity(startApp);
        // The fade animation must be set right after startActivity to apply to this transition.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        // Removes the splash from the back stack.
        finish();
    }

    /**
     * Returns a list of permissions that still need to be requested.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private String[] requiredPermissionsStillNeeded() {

        // The set drops duplicates in the required list, so a permission is checked and requested
        // once.
        Set<String> permissions = new HashSet<>();
        String [] initial = getRequiredPermissions();
        for (String permission : initial) {
            permissions.add(permission);
        }

        // An explicit Iterator is used because removing through it during iteration is allowed,
        // while removing from the set in a for-each loop would throw
        // ConcurrentModificationException.
        for (Iterator<String> i = permissions.iterator(); i.hasNext(); ) {
            String permission = i.next();
            if (checkSelfPermission(permission)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.d(SplashScreen.class.getSimpleName(), "Permission: " + permission + " already granted.");
                i.remove();
            } else {
                Log.d(SplashScreen.class.getSimpleName(), "Permission: " + permission + " not yet granted.");
            }
        }
        // HashSet order is unspecified, so the requested permissions may come in any order.
        return permissions.toArray(new String[permissions.size()]);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST:
                // The grant results are not read, so the app opens whether the user allowed or
                // denied.
                startApp(true);

            case REQUEST_OVERLAY_PERMISSION:

                break;

            default:
                break;
        }
    }

    /**
     * Provides the list of permissions the app requires.
     *
     * @return an array of required permissions
     */
    public String [] getRequiredPermissions(){
        return new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
    }

}
