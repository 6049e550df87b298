package com.dallanix.thenationapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dallanix.thenationapp.helper.NewsList;
import com.dallanix.thenationapp.utils.NoSQLite;
import com.google.gson.Gson;

import java.util.ArrayList;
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

/** The news list, categories, pull to refresh, load more and search. */
@RunWith(RobolectricTestRunner.class)
public class NewsListTest {

    private MainActivity main;
    private ListView list;

    @Before
    public void serve() throws Exception {
        Host.serve();
    }

    private void open() throws Exception {
        // setup takes the activity through create, start and resume, so its first load has already
        // begun when settle starts waiting.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = main.findViewById(R.id.postList);
        settle();
    }

    /** Waits until no refresh or load is pending. */
    private void settle() throws Exception {
        // Both spinners are checked: the refresh spinner covers the first page and pull to
        // refresh, and more_news_spinner covers an older page, so waiting on only one could read a
        // half-filled list.
        Host.waitFor(() -> !main.swipeRefreshLayout.isRefreshing() && main.findViewById(R.id.more_news_spinner).getVisibility() == View.GONE);
    }

    private List<Long> ids() {
        List<Long> ids = new ArrayList<>();
        for (NewsList row : main.newsList) {
            ids.add(row.id);
        }
        return ids;
    }

    /**
     * Both ends are inclusive and the run counts down, so range(120, 111) gives the ten ids 120 to
     * 111; if from is below to, the list is empty.
     */
    private static List<Long> range(long from, long to) {
        List<Long> ids = new ArrayList<>();
        for (long id = from; id >= to; id--) {
            ids.add(id);
        }
        return ids;
    }

    private long postRequests() {
        // Only list queries match; single-post and media paths such as /wp-json/wp/v2/posts/117 do
        // not start with "posts?".
        return NewsSite.requests().stream().filter(r -> r.startsWith("/wp-json/wp/v2/posts?")).count();
    }

    private void pick(int item) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Runs the drawer item's handler as a tap would, without opening the drawer.
        nav.getMenu().performIdentifierAction(item, 0);
    }

    private String title() {
        return main.getSupportActionBar().getTitle().toString();
    }

    @Test
    public void listComesFromTheSiteAndIsStored() throws Exception {
        open();
        assertEquals("News", title());
        assertEquals(range(120, 111), ids());
        View row = list.getAdapter().getView(3, null, list);
        assertEquals("Hearts & Oak win the derby", ((TextView) row.findViewById(R.id.post_title)).getText().toString());
        assertEquals("A late goal settles the derby.", ((TextView) row.findViewById(R.id.post_excerpt)).getText().toString());
        // The stored date 2026-05-10T21:30:00 of post 117 is shown as 9:30 PM 10/05/26, with the
        // day before the month.
        assertEquals("9:30 PM 10/05/26", ((TextView) row.findViewById(R.id.post_time)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.no_list).getVisibility());

        NoSQLite db = new NoSQLite(main);
        // The list cache under postlist.nosqlite.0 holds the ten rows of the first page, and each
        // post is also stored under its own id.
        assertEquals(10, new Gson().fromJson(db.getFromFile("postlist.nosqlite.0"), List.class).size());
        Map<?, ?> post = new Gson().fromJson(db.getFromFile("117"), Map.class);
        assertEquals("2026-05-10T21:30:00", post.get("date"));
    }

    @Test
    public void cachedListShowsAndStaysWhenTheSiteFails() throws Exception {
        // The cached title carries HTML tags, and the row must show it as plain text.
        new NoSQLite(RuntimeEnvironment.getApplication()).saveToFile("[{\"id\":7,\"date\":\"2026-01-02T10:00:00\",\"featured_media\":0,"
                + "\"title\":{\"rendered\":\"<b>Kept</b> story\"},\"excerpt\":{\"rendered\":\"<p>From the cache</p>\"}}]", "postlist.nosqlite.0");
        NewsSite.setDown(true);
        open();
        assertEquals("An error occurred! Please check your connection", ShadowToast.getTextOfLatestToast());
        assertEquals(1, main.newsList.size());
        assertEquals("Kept story", main.newsList.get(0).title);
        // The refresh asks only for posts after the cached row's date, and the cached row stays
        // when that request fails.
        assertTrue(NewsSite.requests().contains("/wp-json/wp/v2/posts?per_page=10&after=2026-01-02T10:00:00"));
    }

    @Test
    public void unreadableOrIncompleteCacheIsFetchedAgain() throws Exception {
        // One cache is not a JSON list, and the other has a row without title or excerpt; each
        // must lead to a full fetch of the first page.
        for (String cached : new String[]{"not a list", "[{\"id\":7,\"date\":\"2026-01-02T10:00:00\"}]"}) {
            new NoSQLite(RuntimeEnvironment.getApplication()).saveToFile(cached, "postlist.nosqlite.0");
            open();
            assertEquals(range(120, 111), ids());
        }
    }

    @Test
    public void categoriesLoadWithTheirTitle() throws Exception {
        open();
        // Politics is left before its answer comes, which must not reach Sport.
        pick(R.id.nav_politics);
        pick(R.id.nav_sports);
        settle();
        assertEquals("Sport", title());
        // The Sport category's newest posts are 117 down to 108.
        assertEquals(range(117, 108), ids());

        pick(R.id.nav_editorial);
        settle();
        assertEquals("Editorial", title());
        // Editorial has no posts, so the empty-list view is shown.
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_list).getVisibility());

        long before = postRequests();
        pick(R.id.nav_bookmarked);
        settle();
        Thread.sleep(300);
        assertEquals("Saved Stories", title());
        assertEquals(before, postRequests());
        // On Saved Stories a pull to refresh must neither leave the spinner running nor ask the
        // site.
        main.onRefresh();
        assertFalse(main.swipeRefreshLayout.isRefreshing());
        assertEquals(before, postRequests());
    }

    @Test
    public void refreshPutsOnlyNewPostsOnTop() throws Exception {
        open();
        Gson gson = new Gson();
        for (int id = 121; id <= 122; id++) {
            NewsSite.posts().add(0, gson.fromJson("{\"id\":" + id + ",\"date\":\"2026-05-13T0" + (id - 120) + ":00:00\",\"categories\":[6],"
                    + "\"title\":\"New " + id + "\",\"excerpt\":\"\",\"content\":\"\",\"author\":2,\"featured_media\":0}", Map.class));
        }
        try {
            main.onRefresh();
            // The list hears at once that its rows moved to oldList, and a scroll that stops while
            // the refresh is pending asks for no older page.
            assertEquals(main.newsList.size(), list.getCount());
            shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            settle();
            assertEquals(range(122, 121), ids().subList(0, 2));
            assertEquals(range(120, 111), ids().subList(2, ids().size()));
            List<?> cached = gson.fromJson(new NoSQLite(main).getFromFile("postlist.nosqlite.0"), List.class);
            // The stored page stays at ten rows although the list now shows twelve.
            assertEquals(10, cached.size());
        } finally {
            // Gson reads JSON numbers into a Map as Double, hence the cast. The added posts are
            // removed so that other tests see the original list.
            NewsSite.posts().removeIf(p -> ((Double) p.get("id")) > 120);
        }
    }

    /** Scrolls to the last row, and the list reports it twice, as a fling and a drag may. */
    private void scrollToTheEnd() throws Exception {
        int last = list.getCount() - 1;
        list.setSelection(last);
        // The idle reports below are only meaningful once the last row is actually on screen.
        Host.waitFor(() -> list.getLastVisiblePosition() == last);
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        // The same idle state is reported twice in a row; the test that follows requires a single
        // older-page request.
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    @Test
    public void scrollingToTheEndLoadsTheOlderPage() throws Exception {
        open();
        scrollToTheEnd();
        settle();
        List<Long> expected = range(120, 107);
        // The older page adds 110 to 107 and then 100, the next Sport-less posts in date order.
        expected.add(100L);
        assertEquals(expected, ids());
        // Exactly one request carries this before= value, so the repeated idle report did not
        // start a second load.
        assertEquals(1, NewsSite.requests().stream().filter(r -> r.endsWith("&before=2026-05-05T16:00:00")).count());
    }

    @Test
    public void searchListsMatchesAndClosingBringsTheCategoryBack() throws Exception {
        open();
        pick(R.id.nav_sports);
        settle();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // Opened and closed with no search, the field leaves the category as it was.
        toolbar.findViewById(R.id.action_search_bar).performClick();
        toolbar.findViewById(R.id.action_search_bar).performClick();
        settle();
        assertEquals(117L, main.newsList.get(0).id);
        // The first pass closes the search with the toolbar button and the second pass closes it
        // with the back key.
        for (boolean back : new boolean[]{false, true}) {
            toolbar.findViewById(R.id.action_search_bar).performClick();
            EditText input = main.getSupportActionBar().getCustomView().findViewById(R.id.search_input);
            assertEquals(EditorInfo.IME_ACTION_SEARCH, input.getImeOptions());
            input.setText("Election");
            // The second time, searching again before closing still returns to Sport.
            for (int times = back ? 2 : 1; times > 0; times--) {
                input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
                settle();
            }
            // "Election" matches only posts 119 and 100.
            assertEquals(List.of(119L, 100L), ids());
            if (back) {
                main.onBackPressed();
            } else {
                toolbar.findViewById(R.id.action_search_bar).performClick();
            }
            settle();
            assertEquals("Sport", title());
            assertEquals(117L, main.newsList.get(0).id);
            // Closing the search restores the full ten-row Sport page, not just its first row.
            assertEquals(10, main.newsList.size());
        }
        // Back while searching only closes the search and does not finish the activity.
        assertFalse(main.isFinishing());
        scrollToTheEnd();
        settle();
        // Loading more still works after a search: row 10 follows Sport's first page of 117 to
        // 108.
        assertEquals(107L, main.newsList.get(10).id);
    }
}
