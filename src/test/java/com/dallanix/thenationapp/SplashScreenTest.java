/*
 * Robolectric tests of the splash activity: a first launch keeps its policy dialog up until the
 * terms are accepted, then requests two permissions with code 1234 and opens MainActivity even if
 * both are denied; a later launch, with the terms accepted and both storage permissions granted,
 * goes straight to MainActivity.
 */
package com.dallanix.thenationapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The start, with the privacy policy on the first launch only. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @Test
    public void firstLaunchShowsThePolicyThenAsksForStorageAndOpensTheNews() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Dialog policy = ShadowDialog.getLatestDialog();
        assertTrue(policy.isShowing());
        // Back must not dismiss the dialog, so the policy cannot be skipped.
        policy.onBackPressed();
        assertTrue(policy.isShowing());
        ShadowActivity shadow = shadowOf(splash);
        // Nothing may start before the terms are accepted.
        assertNull(shadow.getNextStartedActivity());

        policy.findViewById(R.id.accept_terms).performClick();
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertEquals(1234, asked.requestCode);
        assertEquals(2, asked.requestedPermissions.length);
        // Discards any activity start queued by the accept click, so the next read gets the one
        // started after the permission result.
        shadow.getNextStartedActivity();

        // Both permissions are denied, yet the news must still open with the fade-in transition
        // and the splash must finish.
        splash.onRequestPermissionsResult(1234, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Intent next = shadow.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(R.anim.fadein, shadow.getPendingTransitionEnterAnimationResourceId());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void laterLaunchGoesStraightOn() {
        Robolectric.buildActivity(SplashScreen.class).setup();
        // Accepting on this first launch is what makes the next launch a later one.
        ShadowDialog.getLatestDialog().findViewById(R.id.accept_terms).performClick();
        // Clears the recorded latest dialog, so the null check below sees only the second launch.
        ShadowDialog.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(splash).getLastRequestedPermission());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
