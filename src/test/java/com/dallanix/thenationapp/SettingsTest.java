/*
 * Drives SettingsActivity's preference screen by list position and checks text size, storage
 * clearing and the info dialogs. prefs builds the activity, optionally from an intent another
 * screen started, and returns the fragment in android.R.id.content. click taps a preference row by
 * its position. shown waits until the latest dialog's window is attached, and confirm presses that
 * dialog's positive button and waits for it to close. file makes empty files of set sizes under
 * external storage, so the cache-size summary has known numbers.
 */
package com.dallanix.thenationapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.dallanix.thenationapp.utils.NoSQLite;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Text size, storage and the info dialogs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static PreferenceFragment prefs(Intent intent) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void click(PreferenceFragment prefs, int position) {
        ((ListView) prefs.getView().findViewById(android.R.id.list)).performItemClick(null, position, position);
    }

    /** The dialog shown last, once its window is up. */
    private static Dialog shown() throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may not be on screen yet, so lookups and clicks wait for its window.
        Host.waitFor(() -> dialog.getWindow().getDecorView().isAttachedToWindow());
        return dialog;
    }

    private static void confirm() throws Exception {
        AlertDialog dialog = (AlertDialog) shown();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> !dialog.isShowing());
    }

    private static File file(String path, int kilobytes) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory() + path);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // setLength gives the file its exact size without writing data; the 1024L keeps the
            // product a long.
            out.setLength(kilobytes * 1024L);
        }
        return file;
    }

    @Test
    public void textSizeChosenInSettingsResizesThePost() throws Exception {
        Host.serve();
        PostActivity post = PostTest.open("120");
        shadowOf(post).clickMenuItem(R.id.action_settings);
        // Settings is started for a result, which is later passed back to the post.
        Intent started = shadowOf(post).getNextStartedActivityForResult().intent;
        PreferenceFragment prefs = prefs(started);
        click(prefs, 0);
        // The second choice in the text-size list is "Normal".
        shadowOf((android.app.AlertDialog) shown()).clickOnItem(1);
        Preference size = prefs.findPreference(post.getString(R.string.pref_text_size_key));
        Host.waitFor(() -> "Normal".equals(size.getSummary()));

        Activity settings = prefs.getActivity();
        settings.onBackPressed();
        // Hands the settings screen's result back to the post, as the framework would on return.
        shadowOf(post).receiveResult(started, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        // Normal is 18sp, converted to pixels with the scaled density.
        float sp18 = 18 * post.getResources().getDisplayMetrics().scaledDensity;
        assertEquals(sp18, ((TextView) post.findViewById(R.id.content)).getTextSize(), 0.01);
        assertEquals(sp18, ((TextView) post.findViewById(R.id.post_author)).getTextSize(), 0.01);
    }

    @Test
    public void storageIsFlushedAndDeleted() throws Exception {
        new NoSQLite(RuntimeEnvironment.getApplication());
        File list = file("/.thenationapp/nosqlite/postlist.nosqlite.5", 1024);
        File post = file("/.thenationapp/nosqlite/117", 1536);
        File media = file("/.thenationapp/media/301", 512);
        PreferenceFragment prefs = prefs(null);
        Preference flush = prefs.findPreference("key_flush_cache");
        // Only the post and media files count: 1536 + 512 = 2048 KB, shown as 2.00 MB; the 1024 KB
        // list file is left out.
        assertEquals("Cache size: 2.00 MB", flush.getSummary());

        click(prefs, 1);
        confirm();
        // Flushing keeps list files and deletes stored posts and media.
        assertTrue(list.exists());
        assertFalse(post.exists());
        assertFalse(media.exists());
        assertEquals("Cache size: 0.00 MB", flush.getSummary());

        click(prefs, 2);
        confirm();
        // Deleting storage removes the whole app folder.
        assertFalse(new File(Environment.getExternalStorageDirectory(), ".thenationapp").exists());

        // Restored after its process died, the screen finds its store again.
        Bundle saved = new Bundle();
        Robolectric.buildActivity(SettingsActivity.class).setup().saveInstanceState(saved);
        // Clearing the static store mimics a process restart.
        SettingsActivity.db = null;
        Activity restored = Robolectric.buildActivity(SettingsActivity.class).setup(saved).get();
        Preference size = ((PreferenceFragment) restored.getFragmentManager().findFragmentById(android.R.id.content)).findPreference("key_flush_cache");
        assertEquals("Cache size: 0.00 MB", size.getSummary());

        click(prefs, 3);
        Dialog about = shown();
        assertTrue(((TextView) about.findViewById(android.R.id.message)).getText().toString().startsWith("Daily News App v1.0"));
        click(prefs, 4);
        Dialog credits = shown();
        // The about and credits rows each open their own dialog.
        assertTrue(credits != about);
        assertEquals("Credits", ((TextView) credits.findViewById(R.id.alertTitle)).getText().toString());
    }
}
