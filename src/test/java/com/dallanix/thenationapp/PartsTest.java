package com.dallanix.thenationapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.ListView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.dallanix.thenationapp.utils.BitmapResizer;
import com.dallanix.thenationapp.utils.Definitions;
import com.dallanix.thenationapp.utils.MediaParser;
import com.dallanix.thenationapp.utils.NoSQLite;
import com.dallanix.thenationapp.utils.SecurityPermission;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import newssite.NewsSite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** Thumbnails, push messages and the helpers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PartsTest {

    /** The colour in the middle of the picture that Glide put in the view, or -1 if none yet. */
    private static int centre(ImageView view) {
        // getCurrent takes whichever layer of the drawable is showing; no drawable, or any
        // drawable that is not a GlideBitmapDrawable, gives -1, so waitFor keeps polling.
        Drawable drawable = view.getDrawable() == null ? null : view.getDrawable().getCurrent();
        if (!(drawable instanceof GlideBitmapDrawable)) {
            return -1;
        }
        Bitmap bitmap = ((GlideBitmapDrawable) drawable).getBitmap();
        // Alpha is masked off so the result compares with six-digit RGB constants.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0xffffff;
    }

    @Test
    public void thumbnailIsFetchedKeptAndShown() throws Exception {
        Host.serve();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.postList);
        Host.waitFor(() -> list.getChildCount() > 0 && centre(list.getChildAt(0).findViewById(R.id.post_dp)) == 0x6a1b9a);
        // The thumbnail is kept under media/ with the media id as the file name.
        File kept = new File(Environment.getExternalStorageDirectory() + "/.thenationapp/media/302");
        byte[] thumbnail = PartsTest.class.getClassLoader().getResourceAsStream("newssite/uploads/parliament-150x150.png").readAllBytes();
        // The kept bytes equal the 150x150 upload, so the thumbnail size was fetched rather than
        // the full image.
        assertArrayEquals(thumbnail, Files.readAllBytes(kept.toPath()));

        ImageView view = new ImageView(main);
        view.setLayoutParams(new android.view.ViewGroup.LayoutParams(80, 80));
        // Requests up to here are skipped later, so only the calls caused by the next loads are
        // examined.
        int asked = NewsSite.requests().size();
        MediaParser.loadThumbnail(main, 302, view);
        Host.waitFor(() -> centre(view) == 0x6a1b9a);
        // A missing record, and a small image's record with no thumbnail size, show the placeholder.
        for (long id : new long[]{999, 304}) {
            view.setImageDrawable(null);
            MediaParser.loadThumbnail(main, id, view);
            // Only the middle colour byte is compared, allowing a difference of up to 2.
            Host.waitFor(() -> Math.abs((centre(view) >> 8 & 0xff) - 0xbd) < 3);
        }
        List<String> since = NewsSite.requests();
        since = since.subList(asked, since.size());
        assertTrue(since.contains("/wp-json/wp/v2/media/999"));
        // Media 302 was already kept on disk, so loading it again asked the site nothing.
        assertFalse(since.contains("/wp-json/wp/v2/media/302"));
        // A record that could not be found leaves no file behind.
        assertFalse(new File(kept.getParent(), "999").exists());
    }

    @Test
    public void pushMessagesAreLogged() {
        // This message has a notification body, so it logs two lines; the second message only logs
        // its sender.
        Intent message = new Intent().putExtra(RemoteMessage.EXTRA_FROM, "/topics/news").putExtra(RemoteMessage.EXTRA_NOTIFICATION_BODY, "Budget passed");
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent().putExtra(RemoteMessage.EXTRA_FROM, "/topics/sport")).create().startCommand(0, 2);
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FM SERVICE")) {
            logged.add(item.msg);
        }
        assertEquals(List.of("From: /topics/news", "Notification Message Body: Budget passed", "From: /topics/sport"), logged);
        // The instance-ID service does not allow binding, so onBind returns null.
        assertNull(Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onBind(new Intent()));
    }

    @Test
    public void bitmapsScaleKeepingTheirRatio() {
        Bitmap wide = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        // 800x600 narrowed to 400 keeps the 4:3 ratio, giving 400x300, and the source bitmap is
        // recycled.
        Bitmap narrower = BitmapResizer.resizeImageWidth(wide, 400);
        assertEquals(List.of(400, 300), List.of(narrower.getWidth(), narrower.getHeight()));
        assertTrue(wide.isRecycled());
        Bitmap lower = BitmapResizer.resizeImageHeight(Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888), 400);
        assertEquals(List.of(300, 400), List.of(lower.getWidth(), lower.getHeight()));
        // For 1200x900 and a width of 600, the height is 900 * 600 / 1200 = 450.
        assertArrayEquals(new int[]{600, 450}, BitmapResizer.getTheCorrectWidth(1200, 900, 600));
    }

    @Test
    public void storagePermissionsAreCheckedAndAskedForWithTheirOwnCodes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(SecurityPermission.checkStorageReadPermission(activity));
        shadowOf(activity).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertTrue(SecurityPermission.checkStorageReadPermission(activity));
        // Granting read does not grant write; each permission is checked on its own.
        assertFalse(SecurityPermission.checkStorageWritePermission(activity));

        SecurityPermission.requestReadPermission(activity);
        assertEquals(SecurityPermission.FILE_READ_PERMISSION_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        SecurityPermission.requestWritePermission(activity);
        ShadowActivity.PermissionsRequest write = shadowOf(activity).getLastRequestedPermission();
        assertEquals(SecurityPermission.FILE_WRITE_PERMISSION_CODE, write.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, write.requestedPermissions[0]);
    }

    @Test
    public void implodeSkipsBlankItemsBeforeTheLast() {
        // Blank and space-only items are dropped when they are not last.
        assertEquals("a,b", Definitions.implode(",", List.of("a", " ", "", "b")));
        // A blank last item is still joined, so the separator and the space stay.
        assertEquals("a& ", Definitions.implode("&", List.of("a", " ")));
        assertEquals("", Definitions.implode("&", List.of()));
    }

    @Test
    public void noSQLiteStoresReadsAndLimitsRows() {
        NoSQLite db = new NoSQLite(RuntimeEnvironment.getApplication());
        assertNull(db.getFromFile("missing"));
        db.saveToFile("b\nc", "text");
        // The line break is not kept, so "b\nc" reads back as "bc".
        assertEquals("bc", db.getFromFile("text"));
        // true puts the text before the stored text, and false puts it after, giving "abcd".
        db.updateFile("a", "text", true);
        db.updateFile("d", "text", false);
        assertEquals("abcd", db.getFromFile("text"));

        List<Object> stored = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            stored.add(Map.of("id", i));
        }
        db.updateLimitedRows(stored, "rows", null);
        List<Object> fresh = new ArrayList<>(List.of(Map.of("id", 100), Map.of("id", 101), Map.of("id", 102)));
        // The fresh rows come first and the old rows fill up to the limit of 10, so only stored
        // ids 0 to 6 survive.
        db.updateLimitedRows(fresh, "rows", 10);
        // Old rows come back as 0.0 and so on because they went through a Gson round trip as
        // Double, while the fresh rows keep their ints.
        assertEquals("[{\"id\":100},{\"id\":101},{\"id\":102},{\"id\":0.0},{\"id\":1.0},{\"id\":2.0},{\"id\":3.0},{\"id\":4.0},{\"id\":5.0},{\"id\":6.0}]",
                db.getFromFile("rows"));
        // The passed list itself is filled to the ten rows that were written.
        assertEquals(10, fresh.size());

        assertEquals("0.00 MB", db.getCacheSize());
        // Deleting a directory that does not exist reports false.
        assertFalse(db.delDir(new File(Environment.getExternalStorageDirectory(), "missing"), null));
    }
}
