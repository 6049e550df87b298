/*
 * Runs the news screen: a swipe-to-refresh list of posts from a JSON posts API, filtered by the
 * category picked in the drawer or by a search query, or showing only locally saved stories.
 * fetchSavedNews first fills newsList from the per-category cache in db. Then, except for saved
 * stories, it starts fetchCategoryNews as a refresh that puts posts newer than lastDateOffset on
 * top. Scrolling to the end fetches older posts dated before beforeDateOffset. All paths share
 * newsList (which the adapter shows), categoryID, isRefresh and isLoadingMore. isRefresh must be
 * set before fetchCategoryNews is called, because it picks both the request and how results are
 * merged.
 */
package com.dallanix.thenationapp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dallanix.thenationapp.helper.NewsList;
import com.dallanix.thenationapp.helper.SwipeListAdapter;
import com.dallanix.thenationapp.utils.Definitions;
import com.dallanix.thenationapp.utils.NoSQLite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, 
        SwipeRefreshLayout.OnRefreshListener {

    int offset = 0, postID;
    /**
     * Date strings that bound what is shown. lastDateOffset is the newest post's date, sent as
     * "after" on refresh; beforeDateOffset is the oldest date seen, sent as "before" for the next
     * page. An empty string means no bound.
     */
    String lastDateOffset = "", beforeDateOffset = "";
    /**
     * True while the search field replaces the title; handleMenuSearch toggles it and
     * onBackPressed reads it.
     */
    private boolean isSearchOpened = false;
    /**
     * categoryID picks the list: a server category id, 0 for all news, -1 for search results, -57
     * for saved stories. lastCatID keeps the category to return to after a search.
     */
    private long lastCatID, categoryID = 0;
    private EditText edtSearch;
    private  MenuItem mSearchAction;
    private AdView mAdView;

    ListView postList;
    String postTitle[];
    /**
     * isRefresh marks a refresh or first load, whose new posts go above oldList. isLoadingMore
     * marks a pending next-page request, so scrolling cannot start a second one.
     */
    private boolean isRefresh = false, isLoadingMore = false;
    /**
     * Copy of newsList taken when a refresh starts. It is appended after the new posts, or put
     * back on its own if the request fails.
     */
    private List<NewsList> oldList;
    /**
     * Toolbar titles keyed by categoryID, using the same ids that onNavigationItemSelected
     * assigns.
     */
    Map<Integer, String> headerMap = new HashMap<>();
    /**
     * Backing list of SwipeListAdapter; each change to it is followed by notifyDataSetChanged.
     */
    List<NewsList> newsList;
    /**
     * Raw Gson result of the last parse: a list of string-keyed maps, one per post.
     */
    List<Object> list;
    NoSQLite db;
    Gson gson;
    String searchQuery = "";
    SwipeRefreshLayout swipeRefreshLayout;
    private SwipeListAdapter adapter;
    private ProgressBar loadMoreSpinningBar;
    private TextView noList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        ab.setIcon(R.mipmap.ic_home_icon);

        // shareApp builds its store link from this value.
        Definitions.PACKAGE_NAME = getApplicationContext().getPackageName();

        headerMap.put(0, "News");
        headerMap.put(128, "Headlines");
        headerMap.put(5, "Sport");
        headerMap.put(6, "Politics");
        headerMap.put(81, "Campus Life");
        headerMap.put(7, "Business");
        headerMap.put(90, "Entertainment");
        headerMap.put(4, "Columnists");
        headerMap.put(1225, "Online Special");
        headerMap.put(8, "Editorial");
        // -57 is not a server category; it names the saved-stories list.
        headerMap.put(-57, "Saved Stories");

            // db must exist before the posted runnable below calls fetchSavedNews.
            db = new NoSQLite(this);

        // After recreation, the category and newest-post date saved in onSaveInstanceState are
        // read back.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(Definitions.CATEGORY_ID)) {
                categoryID = savedInstanceState.getLong(Definitions.CATEGORY_ID);
            }
            if (savedInstanceState.containsKey(Definitions.LAST_QUERY_DATE)) {
                lastDateOffset = savedInstanceState.getString(Definitions.LAST_QUERY_DATE);
            }
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setCheckedItem(R.id.nav_news);

        postList = (ListView) findViewById(R.id.postList);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        loadMoreSpinningBar = (ProgressBar) findViewById(R.id.more_news_spinner);
        noList = (TextView) findViewById(R.id.no_list);

        newsList = new ArrayList<>();
        adapter = new SwipeListAdapter(this, newsList);
        postList.setAdapter(adapter);

        swipeRefreshLayout.setOnRefreshListener(this);
        // Posted so the first load runs once the layout is attached. It shows the spinner, sets
        // the title for categoryID and loads the cached list, which then starts a network refresh.
        swipeRefreshLayout.post(
                new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(true);
                        setCatHeader();
                        fetchSavedNews();
                    }
                }
        );

        // Requests a banner ad with default targeting.
        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the category and lastDateOffset are saved; the list itself is rebuilt from the
        // cache.
        outState.putLong(Definitions.CATEGORY_ID, categoryID);
        outState.putString(Definitions.LAST_QUERY_DATE, lastDateOffset);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes the drawer first, then an open search field (which restores the category),
        // and only then leaves the activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (isSearchOpened) {
                handleMenuSearch();
                return;
            }
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Keeps the search item so handleMenuSearch can swap its icon; it is null until the menu
        // has been prepared.
        mSearchAction = menu.findItem(R.id.action_search_bar);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int itemID = item.getItemId();

        if (itemID == R.id.action_settings) {
            Intent i = new Intent(getApplicationContext(), SettingsActivity.class);
            startActivityForResult(i, Definitions.SETTINGS_REQUEST_ID);
            return true;
        }
        if (itemID == R.id.action_send_feedback) {
            sendFeedback();
            return true;
        }
        // toggle for search icon
        if (itemID == R.id.action_search_bar) {
            handleMenuSearch();
            return true;
        }
        return super.onOptionsItemSelected(item);

    }

    public void sendFeedback() {
        // Both stay null if the package lookup fails, and the mail body extra is then null.
        String appVersion = null, deviceInfo = null;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = pInfo.versionName;
            deviceInfo = "\n\n-------------------------------------------\nPlease don't remove this information\n";
            // The body holds the OS release, app version, brand, model and manufacturer between
            // separator lines.
            deviceInfo += " Device OS: Android \n Device OS version: " +
                    Build.VERSION.RELEASE + "\n App Version: " + appVersion + "\n Device Brand: " +
                    Build.BRAND + "\n Device Model: " + Build.MODEL + "\n Device Manufacturer: " +
                    Build.MANUFACTURER + "\n-------------------------------------------\n\n";
        } catch (PackageManager.NameNotFoundException e) {
        }
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:")); // only email apps should handle this
        emailIntent.putExtra(Intent.EXTRA_EMAIL, Definitions.FEEDBACK_ADDRESS);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "User Feedback (Android)");
        emailIntent.putExtra(Intent.EXTRA_TEXT, deviceInfo);

        // Verify that the intent will resolve to an activity
        if (emailIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(emailIntent);
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Each drawer item maps to a categoryID that matches a headerMap key; Share leaves
        // categoryID unchanged.
        if (id == R.id.nav_top_stories) {
            categoryID = 128;
        } else if (id == R.id.nav_news) {
            categoryID = 0;
        } else if (id == R.id.nav_sports) {
            categoryID = 5;
        } else if (id == R.id.nav_politics) {
            categoryID = 6;
        } else if (id == R.id.nav_business) {
            categoryID = 7;
        } else if (id == R.id.nav_entertainment) {
            categoryID = 90;
        } else if (id == R.id.nav_editorial) {
            categoryID = 8;
        } else if (id == R.id.nav_campus_life) {
            categoryID = 81;
        } else if (id == R.id.nav_columnist) {
            categoryID = 4;
        } else if (id == R.id.nav_online_special) {
            categoryID = 1225;
        } else if (id == R.id.nav_bookmarked) {
            categoryID = -57;
        } else if (id == R.id.nav_share) {
            shareApp();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        // Reloads only when a different category is tapped; an already-checked item or Share
        // changes nothing. The order matters: set the title, clear the date bounds, then show the
        // cached list and refresh it.
        if (!item.isChecked() && id != R.id.nav_share) {
            setCatHeader();
            resetPostDates();
            fetchSavedNews();
        }
        return true;

    }

    private void shareApp() {
        // Shares a plain-text message with the store link, built from PACKAGE_NAME, through the
        // system chooser.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(
                Intent.EXTRA_TEXT, "Download Morning Ledger app on PlayStore to get the latest news " +
                        "straight to your phone!\nhttp://play.google.com/store/apps/details?id=" + Definitions.PACKAGE_NAME
        );
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.send_to)));
    }

    @Override
    public void onRefresh() {
        // -57 is the saved stories list, which is only stored locally
        if (categoryID != -57) {
            // A refresh asks for posts newer than the top post shown and puts them above the
            // current list.
            isRefresh = true;
            fetchCategoryNews();
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    private void setCatHeader() {
        String header;
        // -1 marks a search result list
        if (categoryID == -1) {
            header = "Search: " + searchQuery;
        } else {
            // The long id is cast to int for the lookup; an id missing from headerMap gives a null
            // title.
            header = headerMap.get((int) categoryID);
        }
        getSupportActionBar().setTitle(header);
    }

    /**
     * Toggles the search field in the action bar. Closing hides the keyboard, restores lastCatID
     * if a search was shown, and reloads the category from the cache.
     */
    protected void handleMenuSearch() {
        ActionBar action = getSupportActionBar(); //get the actionbar

        if (isSearchOpened) { //test if the search is open

            action.setDisplayShowCustomEnabled(false); //disable a custom view inside the actionbar
            action.setDisplayShowTitleEnabled(true); //show the title in the action bar

            edtSearch.clearFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            //hides the keyboard
            imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);

            mSearchAction.setIcon(getResources().getDrawable(R.mipmap.ic_magnify));

            isSearchOpened = false;
            if (categoryID == -1) categoryID = lastCatID;
            fetchSavedNews();

        } else { //open the search entry
            action.setDisplayShowCustomEnabled(true); //enable it to display a custom view in the action bar.
            action.setCustomView(R.layout.search_layout); // add the custom view
            action.setDisplayShowTitleEnabled(false); //hide the title

            // edtSearch is assigned only when opening; the closing branch uses this same instance.
            edtSearch = (EditText) action.getCustomView().findViewById(R.id.search_input); //the text editor

            edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the keyboard's search action runs doSearch; other actions return false
                    // and keep their default handling.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        doSearch();
                        return true;
                    }
                    return false;
                }
            });

            edtSearch.requestFocus();

            //open the keyboard focused in the edtSearch
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(edtSearch, InputMethodManager.SHOW_IMPLICIT);

            mSearchAction.setIcon(getResources().getDrawable(R.mipmap.ic_close));

            isSearchOpened = true;
        }
    }

    private void resetPostDates() {
        lastDateOffset = "";
        beforeDateOffset = "";
    }

    private void doSearch() {
        searchQuery = edtSearch.getText().toString();
        // Saves the category to return to before switching to the search marker -1; a second
        // search keeps it.
        if (categoryID != -1) lastCatID = categoryID;
        categoryID = -1;
        resetPostDates();
        isRefresh = true;
        // clearList empties the view before fetchCategoryNews copies it for the refresh, so
        // oldList is empty and only the search results appear.
        fetchCategoryNews(Boolean.TRUE);
    }

    private void fetchCategoryNews() {
        fetchCategoryNews(Boolean.FALSE);
    }

    /**
     * Requests one page of ten posts and merges it into newsList. A refresh puts newer posts above
     * the previous list; otherwise older posts are appended below. clearList empties the visible
     * list first.
     */
    private void fetchCategoryNews(final boolean clearList) {
        if (clearList) {
            newsList.clear();
            adapter.notifyDataSetChanged();
        }
        // A refresh hides the current list behind the pull spinner while keeping it in oldList. A
        // page load keeps the list and shows the bottom spinner instead.
        if (isRefresh) {
            oldList = new ArrayList<>(newsList);
            newsList.clear();
            adapter.notifyDataSetChanged();
            swipeRefreshLayout.setRefreshing(true);
        } else {
            swipeRefreshLayout.setRefreshing(false);
            loadMoreSpinningBar.setVisibility(View.VISIBLE);
        }

        List<String> getParameters = new ArrayList<>();
        getParameters.add("per_page=10");

        // Negative ids send the search query, positive ids a category filter, and 0 (all news)
        // neither. For categoryID 5 with no date bounds set, the query is
        // per_page=10&categories=5, joined by Definitions.implode with "&".
        if (categoryID < 0) {
            getParameters.add("search=" + Uri.encode(searchQuery));
        } else if (categoryID > 0) {
            getParameters.add("categories=" + categoryID);
        }

        // Refreshes ask only for posts after the newest one shown; page loads ask for posts before
        // the oldest one seen. With no bound set, no date filter is added, so the newest ten come
        // back.
        if (isRefresh && lastDateOffset != "") {
            getParameters.add("after=" + lastDateOffset);
        } else if (!isRefresh && beforeDateOffset != "") {
            getParameters.add("before=" + beforeDateOffset);
        }

        String url = "https://www.newspaper.example/wp-json/wp/v2/posts?" + Definitions.implode("&", getParameters);
        // An answer that comes after the user has left this category or search is dropped.
        final long requestCatID = categoryID;
        StringRequest strReq = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (requestCatID != categoryID) return;
                gson = new Gson();
                // Gson turns each post into a map and each JSON number into a Double, hence the
                // casts and Math.round below.
                list = gson.fromJson(response, List.class);
                // Only refresh results of real categories go to the per-category cache, never
                // search results, with a row limit of 10. updateLimitedRows tops up the list it is
                // given with stored rows, so it gets a copy and only the fetched posts are shown.
                if (isRefresh && categoryID >= 0 && list.size() > 0)
                    db.updateLimitedRows(new ArrayList<>(list), Definitions.POST_LIST_FILE + "." + categoryID, 10);

                for (int i = 0; i < list.size(); i++) {
                    long pid = Math.round((double) ((Map<String, Object>) list.get(i)).get("id"));
                    // Titles and excerpts come as HTML, so Jsoup reduces them to plain text.
                    String ptitle = Jsoup.parse((String) ((Map<String, Object>) ((Map<String, Object>) list.get(i)).get("title")).get("rendered")).text();
                    String exrpt = Jsoup.parse((String) ((Map<String, Object>) ((Map<String, Object>) list.get(i)).get("excerpt")).get("rendered")).text();
                    long imgid = Math.round((double) ((Map<String, Object>) list.get(i)).get("featured_media"));

                    String d = ((Map<String, Object>) list.get(i)).get("date").toString();

                    String json = gson.toJson(list.get(i));

                    // Each post's JSON is handed to db under its id, the same id string that
                    // PostActivity receives as the "id" extra.
                    db.saveToFile(json, pid + "");

                    if (i == 0) {
                        //Take the offset/bookmark from the first element
                        lastDateOffset = ((Map<String, Object>) list.get(i)).get("date").toString();
                    }
                    if (i == (list.size() - 1)) {
                        //Take the offset/bookmark from the last element
                        String lastElementDate = ((Map<String, Object>) list.get(i)).get("date").toString();
                        // compareToIgnoreCase above 0 means the stored string sorts after the new
                        // one. So the bound only moves to an earlier date, and a refresh whose
                        // last post is newer leaves it unchanged.
                        if (beforeDateOffset == "" || beforeDateOffset.compareToIgnoreCase(lastElementDate) > 0) {
                            beforeDateOffset = lastElementDate;
                        }
                    }

                    NewsList nl = new NewsList(pid, imgid, ptitle, exrpt, d);
                    newsList.add(nl);
                }
                // A refresh ends with the fetched posts followed by the previous list. For
                // example, 2 new posts over 10 shown gives 12 rows, with the 2 new ones first.
                if (isRefresh) {
                    newsList.addAll(oldList);
                    isRefresh = false;
                }
                if (isLoadingMore) {
                    isLoadingMore = false;
                }
                adapter.notifyDataSetChanged();
                swipeRefreshLayout.setRefreshing(false);
                loadMoreSpinningBar.setVisibility(View.GONE);
                checkListViews();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (requestCatID != categoryID) return;
                Toast.makeText(MainActivity.this, "An error occurred! Please check your connection", Toast.LENGTH_SHORT).show();
                Log.d("Connection Error! URL:", url);
                Log.d("Connection Error!", error.toString());

                // A failed refresh puts the previous list back so the view is not left empty; a
                // failed page load only clears its flag.
                if (isRefresh) {
                    newsList.addAll(oldList);
                    isRefresh = false;
                    adapter.notifyDataSetChanged();
                }
                if (isLoadingMore) {
                    isLoadingMore = false;
                }
                swipeRefreshLayout.setRefreshing(false);
                loadMoreSpinningBar.setVisibility(View.GONE);
                checkListViews();
            }
        });

        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(strReq);

        // Listeners are set again on every fetch. position is used directly as an index into
        // newsList, the adapter's backing list.
        postList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                long pid = newsList.get(position).getID();
                Intent activity = new Intent(getApplicationContext(), PostActivity.class);
                activity.putExtra("id", pid + "");
                startActivity(activity);
            }
        });

        postList.setOnScrollListener(onScrollListener());
    }

    /**
     * Shows the empty-list message when newsList has no rows, for example after a failed first
     * load or an empty search.
     */
    private void checkListViews() {
        if (newsList.size() <= 0) {
            noList.setVisibility(View.VISIBLE);
        } else {
            noList.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the cached list for categoryID at once, rebuilding newsList and both date bounds from
     * it. It then refreshes from the server unless the category is saved stories.
     */
    private void fetchSavedNews() {
        newsList.clear();
        resetPostDates();
        swipeRefreshLayout.setRefreshing(true);
        // This is the key that fetchCategoryNews's updateLimitedRows call writes, for example
        // POST_LIST_FILE + ".5" for Sport.
        String jsonData = db.getFromFile(Definitions.POST_LIST_FILE + "." + categoryID);
        gson = new Gson();
        try {
            // Cache data that cannot be parsed is skipped for a network refresh. A null result
            // (Gson returns null for null input) leaves the list empty.
            list = gson.fromJson(jsonData, List.class);
        } catch (JsonSyntaxException e) {
            isRefresh = true;
            fetchCategoryNews();
            return;
        }

        if (list != null) {
            try {
                for (int i = 0; i < list.size(); i++) {
                    long pid = Math.round((double) ((Map<String, Object>) list.get(i)).get("id"));
                    String ptitle = Jsoup.parse((String) ((Map<String, Object>) ((Map<String, Object>) list.get(i)).get("title")).get("rendered")).text();
                    String exrpt = Jsoup.parse((String) ((Map<String, Object>) ((Map<String, Object>) list.get(i)).get("excerpt")).get("rendered")).text();
                    long imgid = Math.round((double) ((Map<String, Object>) list.get(i)).get("featured_media"));

                    String d = ((Map<String, Object>) list.get(i)).get("date").toString();

                    if (i == 0) {
                        //Take the offset/bookmark from the first element
                        lastDateOffset = ((Map<String, Object>) list.get(i)).get("date").toString();
                    }
                    if (i == (list.size() - 1)) {
                        //Take the offset/bookmark from the last element
                        String lastElementDate = ((Map<String, Object>) list.get(i)).get("date").toString();
                        if (beforeDateOffset == "" || beforeDateOffset.compareToIgnoreCase(lastElementDate) > 0) {
                            beforeDateOffset = lastElementDate;
                        }
                    }

                    NewsList nl = new NewsList(pid, imgid, ptitle, exrpt, d);
                    newsList.add(nl);
                }
            } catch (NullPointerException e) {
                //On an incomplete saved entry, refetch unless showing the bookmarks
                if (categoryID != -57) {
                    isRefresh = true;
                    fetchCategoryNews();
                    return;
                }
            }
        }
        adapter.notifyDataSetChanged();
        swipeRefreshLayout.setRefreshing(false);
        // A page still loading for the list shown before is dropped when it comes.
        loadMoreSpinningBar.setVisibility(View.GONE);

        postList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                long pid = newsList.get(position).getID();
                Intent activity = new Intent(getApplicationContext(), PostActivity.class);
                activity.putExtra("id", pid + "");
                startActivity(activity);
            }
        });

        postList.setOnScrollListener(onScrollListener());

        // The cached rows become oldList, so the refresh adds newer posts above them.
        if (categoryID != -57) {
            isRefresh = true;
            fetchCategoryNews();
        }

        checkListViews();

    }

    /**
     * Builds the listener that starts the next page; each fetch sets a new instance in place of
     * the old one.
     */
    private AbsListView.OnScrollListener onScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // count is the number of rows in the ListView, so the last index is count - 1.
                int count = postList.getCount();
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // Loads the next page once scrolling stops with the last row visible. Saved
                    // stories have no server pages, and isLoadingMore and a pending refresh block
                    // a second request.
                    if (postList.getLastVisiblePosition() >= count - 1 && categoryID != -57 && !isLoadingMore && !isRefresh) {
                        // isLoadingMore is set before the request, so later idle events are
                        // ignored until a response or error clears it. isRefresh false selects the
                        // before-date page.
                        isLoadingMore = true;
                        isRefresh = false;
                        fetchCategoryNews();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        };
    }

}
