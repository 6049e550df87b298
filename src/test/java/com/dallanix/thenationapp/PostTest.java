package com.dallanix.thenationapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import com.dallanix.thenationapp.utils.NoSQLite;
import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

import newssite.NewsSite;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Read a post, bookmarks, share and feedback. */
@RunWith(RobolectricTestRunner.class)
public class PostTest {

    @Before
    public void serve() throws Exception {
        Host.serve();
    }

    /** Starts PostActivity as a tapped row does, with the post id. */
    private static PostActivity launch(String id) {
        // The id travels as a String extra, not a number.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostActivity.class).putExtra("id", id);
        return Robolectric.buildActivity(PostActivity.class, intent).setup().get();
    }

    /** Starts PostActivity and waits until the post and its author are shown. */
    static PostActivity open(String id) throws Exception {
        PostActivity post = launch(id);
        // The post body and its author can arrive separately, so both are awaited.
        Host.waitFor(() -> post.bookmarkBundle != null && text(post, R.id.post_author).length() > 0);
        return post;
    }

    static String text(PostActivity post, int id) {
        return ((TextView) post.findViewById(id)).getText().toString();
    }

    private static String menuTitle(PostActivity post) {
        return ((Toolbar) post.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_bookmark).getTitle().toString();
    }

    @Test
    public void postOpensFromTheListWithItsAuthor() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.postList);
        Host.waitFor(() -> !main.swipeRefreshLayout.isRefreshing());
        // Row 3 of the first page, which runs 120 down to 111, is post 117.
        list.performItemClick(null, 3, 3);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals("117", opened.getStringExtra("id"));
        // Requests up to here are skipped below, so only calls made by opening the post count.
        int asked = NewsSite.requests().size();

        PostActivity post = open(opened.getStringExtra("id"));
        assertEquals("Hearts & Oak win the derby", text(post, R.id.post_title));
        assertEquals("- Ada Mensah", text(post, R.id.post_author));
        assertTrue(text(post, R.id.content).contains("A goal in the last minute gave Hearts & Oak the derby win"));
        List<String> since = NewsSite.requests();
        // Post 117 was stored when the list loaded, so opening it asks the site nothing.
        assertFalse(since.subList(asked, since.size()).contains("/wp-json/wp/v2/posts/117"));
        Map<?, ?> stored = new Gson().fromJson(new NoSQLite(post).getFromFile("117"), Map.class);
        // The stored record gains the author's name next to the post data.
        assertEquals("Ada Mensah", stored.get("author_name"));
    }

    @Test
    public void postNotStoredComesFromTheSite() throws Exception {
        PostActivity post = open("119");
        assertEquals("Election commission sets the date", text(post, R.id.post_title));
        assertEquals("- Kofi Boateng", text(post, R.id.post_author));
        // Post 119 was never stored, so it is fetched and then saved with its author's name.
        assertTrue(NewsSite.requests().contains("/wp-json/wp/v2/posts/119"));
        assertTrue(new NoSQLite(post).getFromFile("119").contains("Kofi Boateng"));
        android.widget.ImageView pic = post.findViewById(R.id.post_pic);
        Host.waitFor(() -> pic.getDrawable() != null);
        // The full-size upload is requested for the header picture.
        assertTrue(NewsSite.requests().contains("/wp-content/uploads/parliament.png"));

        launch("999");
        // An unknown id ends in this toast.
        Host.waitFor(() -> "An error occurred. Please reload".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void bookmarkSavesAndRemovesThePost() throws Exception {
        PostActivity post = open("118");
        assertEquals("Bookmark", menuTitle(post));
        shadowOf(post).clickMenuItem(R.id.action_bookmark);
        // The menu item's title flips to reflect the saved state.
        assertEquals("Remove bookmark", menuTitle(post));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_bookmarked, 0);
        // The bookmarked post appears as the only row of Saved Stories.
        Host.waitFor(() -> main.newsList.size() == 1);
        assertEquals("Cocoa prices rise at the market", main.newsList.get(0).title);

        shadowOf(post).clickMenuItem(R.id.action_bookmark);
        assertEquals("Bookmark", menuTitle(post));
        // Removing the last bookmark leaves an empty JSON list in the bookmark file.
        assertEquals("[]", new NoSQLite(post).getFromFile("postlist.nosqlite.-57"));
        assertEquals("Bookmark removed!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bookmarkBeforeTheLoadSaysSo() {
        // With the site down the post never loads, so a bookmark has nothing to save.
        NewsSite.setDown(true);
        PostActivity post = launch("118");
        shadowOf(post).clickMenuItem(R.id.action_bookmark);
        assertEquals("You can only bookmark this post when it is loaded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareThePostAndTheApp() throws Exception {
        PostActivity post = open("120");
        shadowOf(post).clickMenuItem(R.id.action_share);
        Intent shared = shadowOf(post).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // The shared text is the title, a blank line, and a link that ends in ?p= and the post id.
        assertEquals("Parliament opens the budget debate\n\nhttps://www.news.example/?p=120", shared.getStringExtra(Intent.EXTRA_TEXT));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_share, 0);
        // Sharing the app goes through a chooser, and the text to share is inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent app = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(app.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.dallanix.thenationapp"));
    }

    @Test
    public void feedbackOpensAnEmailFromBothMenus() throws Exception {
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        // Registers an app that answers ACTION_SENDTO with mailto:, so the feedback intent has an
        // activity to resolve to.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new android.content.pm.ActivityInfo();
        app.activityInfo.packageName = "mail.app";
        app.activityInfo.name = "mail.app.Compose";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(mail, app);

        PostActivity post = open("120");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The same menu item is checked on the post screen and the main screen.
        for (android.app.Activity screen : new android.app.Activity[]{post, main}) {
            shadowOf(screen).clickMenuItem(R.id.action_send_feedback);
            Intent sent = shadowOf(screen).getNextStartedActivity();
            assertNotNull(sent);
            assertEquals(Intent.ACTION_SENDTO, sent.getAction());
            assertEquals("contact@newsdesk.example", sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
            // The message body carries the app version.
            assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("App Version: 1.0"));
        }
    }
}
