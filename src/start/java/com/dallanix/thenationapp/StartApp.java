package com.dallanix.thenationapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the app from its launcher, SplashScreen, in Robolectric against the news site
 * stand-in, accepts the privacy policy and grants storage, then prints what MainActivity shows.
 * Run it with the README's start command; surefire does not pick it up by itself.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.serve();
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        Dialog policy = ShadowDialog.getLatestDialog();
        policy.findViewById(R.id.accept_terms).performClick();
        shadowOf(splash.get()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        splash.get().onRequestPermissionsResult(1234, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ListView list = main.findViewById(R.id.postList);
        Host.waitFor(() -> list.getAdapter().getCount() > 0 && !main.swipeRefreshLayout.isRefreshing());

        System.out.println("== " + main.getSupportActionBar().getTitle() + " ==");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            System.out.println(((TextView) row.findViewById(R.id.post_time)).getText() + "  "
                    + ((TextView) row.findViewById(R.id.post_title)).getText());
        }
    }
}
