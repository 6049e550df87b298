package com.dallanix.thenationapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.ListView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.dallanix.thenationapp.utils.MediaParser;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import newssite.NewsSite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Jobs 13 to 15: thumbnails, push messages and the helpers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PartsTest {

    /** The colour in the middle of the picture that Glide put in the view, or -1 if none yet. */
    private static int centre(ImageView view) {
        Drawable drawable = view.getDrawable() == null ? null : view.getDrawable().getCurrent();
        if (!(drawable instanceof GlideBitmapDrawable)) {
            return -1;
        }
        Bitmap bitmap = ((GlideBitmapDrawable) drawable).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0xffffff;
    }

    @Test
    public void thumbnailIsFetchedKeptAndShown() throws Exception {
        Host.serve();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.postList);
        Host.waitFor(() -> list.getChildCount() > 0 && centre(list.getChildAt(0).findViewById(R.id.post_dp)) == 0x6a1b9a);
        File kept = new File(Environment.getExternalStorageDirectory() + "/.thenationapp/media/302");
        byte[] thumbnail = PartsTest.class.getClassLoader().getResourceAsStream("newssite/uploads/parliament-150x150.png").readAllBytes();
        assertArrayEquals(thumbnail, Files.readAllBytes(kept.toPath()));

        ImageView view = new ImageView(main);
        view.setLayoutParams(new android.view.ViewGroup.LayoutParams(80, 80));
        int asked = NewsSite.requests().size();
        MediaParser.loadThumbnail(main, 302, view);
        Host.waitFor(() -> centre(view) == 0x6a1b9a);
        MediaParser.loadThumbnail(main, 999, view);
        Host.waitFor(() -> Math.abs((centre(view) >> 8 & 0xff) - 0xbd) < 3);
        assertEquals(List.of("/wp-json/wp/v2/media/999"), NewsSite.requests().subList(asked, NewsSite.requests().size()));
        assertFalse(new File(kept.getParent(), "999").exists());
    }
}
