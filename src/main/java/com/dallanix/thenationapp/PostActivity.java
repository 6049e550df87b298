package com.dallanix.thenationapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.dallanix.thenationapp.utils.Definitions;
import com.dallanix.thenationapp.utils.NoSQLite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;

/**
 * Shows one post by id, read from the local store when cached or fetched from the server
 * otherwise, and lets the user share it or toggle its bookmark.
 */
public class PostActivity extends AppCompatActivity {
    String postID;
    private Handler mHandler;
    private Menu mMenu;
    TextView contentView;
    ProgressBar loadingSpinner;
    TextView authorView;
    TextView titleView;
    ImageView postPic;
    NoSQLite db;
    Gson gson;
    AdView mAdView;

    Map<String, Object> bookmarkBundle = null;
    String postJsonString = "";
    String sharePostTitle = "";
    String sharePostExcerpt = "";
    String sharePostLink = "";
    boolean isAlreadyBookmarked = false;
    private int SPTextSize = 15;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before getPost, which builds the lookup key and the URL from postID. With no
        // "id" extra, postID stays null and both use the text "null".
        getIntents();

        db = new NoSQLite(this);
        mHandler = new Handler();

        setContentView(R.layout.activity_post);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Must run before the two setTextSize calls below, or they keep the default of 15 sp.
        getTextPreference();

        loadingSpinner = (ProgressBar) findViewById(R.id.loading_spinner);
        contentView = (TextView) findViewById(R.id.content);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, SPTextSize);
        titleView = (TextView) findViewById(R.id.post_title);
        authorView = (TextView) findViewById(R.id.post_author);
        authorView.setTextSize(TypedValue.COMPLEX_UNIT_SP, SPTextSize);
        postPic = (ImageView) findViewById(R.id.post_pic);

        // Called only after the views above are found, because it writes to the spinner, title,
        // author and content views.
        getPost();

        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    /**
     * Maps the stored text-size choice to sp: "Small" gives 15, "Normal" gives 18, and any other
     * value gives 21. A missing preference reads as "Small".
     */
    private void getTextPreference(){
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);

        String temp = SP.getString(getString(R.string.pref_text_size_key), "Small");

        if(temp.equals("Small")) {
            SPTextSize = 15;
        } else if(temp.equals("Normal")) {
            SPTextSize = 18;
        } else {
            //Large
            SPTextSize = 21;
        }
    }

    /**
     * This method gets all the intent data from the last activity that started this activity
     */
    public void getIntents () {
        // Receive data
        Intent intent = getIntent();

        //if id was provided
        if (intent.hasExtra("id")) {
            Bundle extras = intent.getExtras();
            postID = extras.getString("id");
        }
    }

    /**
     * Gets the post from local database or from server if not found and shows it to the user
     */
    private void getPost() {
        loadingSpinner.setVisibility(View.VISIBLE);

        String postJSON;
        //check if post exits in database
        postJSON = db.getFromFile(""+ postID);

        // The gson field is first set here. loadFromServer, getAuthorNameFromServer and
        // checkBookmarked all use it, so getPost has to run before any of them.
        gson = new Gson();

        if(postJSON != null) {
            try {
                //Post exists in database
                Map<String, Object> paramsTemp = gson.fromJson(postJSON, Map.class);

                bookmarkBundle = new HashMap<String, Object>();

                // Gson reads JSON numbers in an untyped Map as Double, so ids are rounded back to
                // long (123.0 gives 123). The id is kept as a Long so checkBookmarked can cast it
                // with (long).
                long IDOfPost = Math.round((Double) paramsTemp.get("id"));
                bookmarkBundle.put("id", IDOfPost);

                final Map titleJSONTemp = (Map) paramsTemp.get("title");
                bookmarkBundle.put("title", titleJSONTemp);

                final Map contentTemp = (Map) paramsTemp.get("content");

                long idOfPic = Math.round((Double) paramsTemp.get("featured_media"));
                bookmarkBundle.put("featured_media", idOfPic);

                String postDate = paramsTemp.get("date").toString();
                bookmarkBundle.put("date", postDate);

                Map excerpt = (Map) paramsTemp.get("excerpt");
                bookmarkBundle.put("excerpt", excerpt);

                // A cached copy carries "author_name" only after getAuthorNameFromServer has saved
                // it. Otherwise the name is fetched by author id, and that call rewrites the
                // cached file.
                if(paramsTemp.containsKey("author_name")) {
                    final String authorName = paramsTemp.get("author_name").toString();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            authorView.setText("- " + authorName);
                        }
                    });
                } else {
                    long authorID = Math.round((Double) paramsTemp.get("author"));
                    getAuthorNameFromServer(authorID, authorView, paramsTemp, IDOfPost);
                }

                // The Handler was created on the main thread in onCreate, so these view updates
                // run on that thread after getPost returns.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadingSpinner.setVisibility(View.GONE);
                        titleView.setText(Jsoup.parse(titleJSONTemp.get("rendered").toString()).text());
                        contentView.setText(Html.fromHtml(contentTemp.get("rendered").toString()));
                    }
                });

                //save the post information that would be used in sharing the post
                sharePostTitle = Jsoup.parse(titleJSONTemp.get("rendered").toString()).text();
                sharePostLink = paramsTemp.get("link").toString();
                sharePostExcerpt = Jsoup.parse(excerpt.toString()).text();

                String urlToPic = "http://www.news.example/wp-json/wp/v2/media/" + idOfPic;
                StringRequest reqThumb = new StringRequest(Request.Method.GET, urlToPic, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String thumbJSONResponse) {
                        gson = new Gson();
                        Map thumbInfo = gson.fromJson(thumbJSONResponse, Map.class);
                        String url = ((Map)thumbInfo.get("guid")).get("rendered").toString();
                        Glide.with(getApplicationContext())
                                .load(url)
                                .error(R.drawable.broken_pic)
                                .into(postPic);

                        // On the cached path, the bookmark state is checked again once the
                        // thumbnail request has finished, whether it succeeded or failed.
                        checkBookmarked();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Glide.with(getApplicationContext())
                                .load(R.drawable.broken_pic)
                                .into(postPic);
                        Log.d("Image Load Failed", error.toString());
                        checkBookmarked();
                    }
                });
                MyApplication.getInstance().addToRequestQueue(reqThumb);

                checkBookmarked();

            } catch (NullPointerException nullPointerException) {
                loadFromServer();
            }
        } else {
            //Post does not exist in database
            loadFromServer();
        }
    }

    /**
     * Fetches the author's name, writes it into mapPost and saves mapPost under postID. On failure
     * mapPost is saved without the name, so the next open fetches it again. The request is posted
     * to authorView, so it is queued from the main thread.
     */
    private void getAuthorNameFromServer(final long authorID, final TextView authorView, final Map<String, Object> mapPost, final long postID) {
        authorView.post(new Runnable() {
            public void run() {
                String authorURL = "http://news.example/wp-json/wp/v2/users/" + authorID;
                StringRequest req = new StringRequest(Request.Method.GET, authorURL, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Map json = gson.fromJson(response, Map.class);
                        String authorName = ((json.get("name")).toString());

                        //add new author name key to the map object of the post
                        mapPost.put("author_name", authorName);

                        authorView.setText("- " + authorName);

                        //save this map. Useful when the author name key is not available for this post (e.g. Pre-saved posts)
                        //It will now be permanently added
                        String jsonResponse = gson.toJson(mapPost, Map.class);
                        // The key is the same string form of the id that getPost looks up, so the
                        // next open finds this copy.
                        db.saveToFile(jsonResponse, ""+ postID);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //save this map. Useful when the author name key is not available for this post (e.g. Pre-saved posts)
                        //Author's name not added
                        String jsonResponse = gson.toJson(mapPost, Map.class);
                        db.saveToFile(jsonResponse, ""+ postID);
                    }
                });
                MyApplication.getInstance().addToRequestQueue(req);
            }
        });
    }

    /**
     * Loads the post from the server when it is not saved locally or the saved copy can't be read
     */
    private void loadFromServer() {
        // Volley delivers responses on the main thread, so the listener below updates views
        // directly. It also relies on gson having been set in getPost.
        final String url = "http://news.example/wp-json/wp/v2/posts/" + postID;

        StringRequest req = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Map<String, Object> paramsTemp = gson.fromJson(response, Map.class);

                bookmarkBundle = new HashMap<String, Object>();

                long IDOfPost = Math.round((Double) paramsTemp.get("id"));
                bookmarkBundle.put("id", IDOfPost);

                final Map titleJSONTemp = (Map) paramsTemp.get("title");
                bookmarkBundle.put("title", titleJSONTemp);

                final Map contentTemp = (Map) paramsTemp.get("content");

                long idOfPic = Math.round((Double) paramsTemp.get("featured_media"));
                bookmarkBundle.put("featured_media", idOfPic);

                String postDate = paramsTemp.get("date").toString();
                bookmarkBundle.put("date", postDate);

                Map excerpt = (Map) paramsTemp.get("excerpt");
                bookmarkBundle.put("excerpt", excerpt);

                // Either branch caches the post. A response that already has the name is saved
                // as-is; otherwise getAuthorNameFromServer saves the parsed map once the name
                // request completes.
                if(paramsTemp.containsKey("author_name")) {
                    final String authorName = paramsTemp.get("author_name").toString();
                    authorView.setText("- " + authorName);
                    //just update the existing post
                    db.saveToFile(response, ""+ IDOfPost);
                } else {
                    long authorID = Math.round((Double) paramsTemp.get("author"));
                    getAuthorNameFromServer(authorID, authorView, paramsTemp, IDOfPost);
                }

                loadingSpinner.setVisibility(View.GONE);
                titleView.setText(Jsoup.parse(titleJSONTemp.get("rendered").toString()).text());
                contentView.setText(Html.fromHtml(contentTemp.get("rendered").toString()));

                //save the post information that would be used in sharing the post
                sharePostTitle = Jsoup.parse(titleJSONTemp.get("rendered").toString()).text();
                sharePostLink = paramsTemp.get("link").toString();
                sharePostExcerpt = Jsoup.parse(excerpt.toString()).text();

                String urlToPic = "http://www.news.example/wp-json/wp/v2/media/" + idOfPic;
                StringRequest reqThumb = new StringRequest(Request.Method.GET, urlToPic, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String thumbJSONResponse) {
                        gson = new Gson();
                        Map thumbInfo = gson.fromJson(thumbJSONResponse, Map.class);
                        String url = ((Map)thumbInfo.get("guid")).get("rendered").toString();
                        Glide.with(getApplicationContext())
                                .load(url)
                                .error(R.drawable.broken_pic)
                                .into(postPic);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Glide.with(getApplicationContext())
                                .load(R.drawable.broken_pic)
                                .into(postPic);
                        Log.d("Image Load Failed", error.toString());
                    }
                });
                MyApplication.getInstance().addToRequestQueue(reqThumb);

                // As on the cached path, the bookmark check here does not wait for the thumbnail
                // request.
                checkBookmarked();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingSpinner.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "An error occurred. Please reload", Toast.LENGTH_LONG).show();
            }
        });
        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(req);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.post_menu, menu);

        this.mMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Intent settingsIntent = new Intent(getApplicationContext(), SettingsActivity.class);
            startActivityForResult(settingsIntent, Definitions.SETTINGS_REQUEST_ID);
            return true;
        }

        if (id == R.id.action_send_feedback) {
            sendFeedback();
            return true;
        }

        if (id == R.id.action_bookmark) {
            if (!isAlreadyBookmarked) {
                saveIntoBookmark();
            } else {
                removeFromBookmark();
            }
            return true;
        }

        //Back button
        if(id == android.R.id.home) {
            finish();
            return true;
        }

        if(id == R.id.action_share) {
            // This branch does not return true, so it falls through to super.
            shareThisPost();
        }

        return super.onOptionsItemSelected(item);
    }

    private void shareThisPost() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, sharePostTitle + "\n\n" + sharePostLink);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent,getResources().getText(R.string.send_to)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //shows when this post return from users preference area
        if(requestCode == Definitions.SETTINGS_REQUEST_ID) {
            // SettingsActivity always finishes with RESULT_OK and a non-null intent. The extra is
            // there only if the text-size preference was clicked, even when its value did not
            // change.
            if(resultCode == Activity.RESULT_OK) {
                if(data.hasExtra(Definitions.SETTINGS_TEXT_RESULT)) {
                    //refresh text size
                    getTextPreference();

                    //set font size
                    contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, SPTextSize);
                    authorView.setTextSize(TypedValue.COMPLEX_UNIT_SP, SPTextSize);
                }
            }
        }
    }

    /**
     * Opens an e-mail app for feedback, with the device and app version information in the message body
     */
    public void sendFeedback() {
        // If the version lookup fails, deviceInfo stays null and the e-mail body is empty.
        String versionName = null;
        String deviceInfo = null;

        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

            // save device information. The next few lines of code gathers phones software and OS information
            deviceInfo = "\n\n-------------------------------------------\n" +
                    "Please don't remove this information" +
                    "\n Device OS: Android " +
                    "\n Device OS version: " + Build.VERSION.RELEASE +
                    "\n App Version: " + versionName +
                    "\n Device Brand: " + Build.BRAND +
                    "\n Device Model: " + Build.MODEL +
                    "\n Device Manufacturer: " + Build.MANUFACTURER +
                    "\n-------------------------------------------\n\n";
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:")); // only email apps should handle this
        intent.putExtra(Intent.EXTRA_EMAIL, Definitions.FEEDBACK_ADDRESS);
        intent.putExtra(Intent.EXTRA_SUBJECT, "User Feedback (Android)");
        intent.putExtra(Intent.EXTRA_TEXT, deviceInfo);
        // Without this check, startActivity would throw ActivityNotFoundException on a device with
        // no e-mail app.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored mMenu. The icon and title follow
     * isAlreadyBookmarked.
     */
    public void refreshActionBar() {
        if (mMenu != null) {
            MenuItem miRemoveBookmark = mMenu.findItem(R.id.action_bookmark);
            if (isAlreadyBookmarked) {
                //Remove from bookmark
                miRemoveBookmark.setIcon(R.mipmap.ic_bookmark_remove);
                miRemoveBookmark.setTitle(getResources().getText(R.string.action_bookmark_remove));
            } else {
                miRemoveBookmark.setIcon(R.mipmap.ic_bookmark);
                miRemoveBookmark.setTitle(getResources().getText(R.string.action_bookmark));
            }
        }
    }

    /**
     * Needs bookmarkBundle to be set, with "id" as a Long. Bookmarks are a post list saved under
     * the POST_LIST_FILE name with the ".-57" suffix. Ids read back from that file are Doubles, so
     * they are rounded before comparing.
     */
    private void checkBookmarked() {
        isAlreadyBookmarked = false;
        //bookmarks are kept in the post list file of category id -57
        String bookmarkFileName = Definitions.POST_LIST_FILE + ".-57";

        long postID = (long)bookmarkBundle.get("id");

        //get the list of all bookmarks
        String jsonObject = db.getFromFile(bookmarkFileName);
        if(jsonObject != null) {
            List<Map<String, Object>> listOfPosts = gson.fromJson(jsonObject, List.class);

            for (int i = 0; i < listOfPosts.size(); i++) {
                if(postID == Math.round((Double) listOfPosts.get(i).get("id"))){
                    isAlreadyBookmarked = true;
                }
            }
        }

        //post the update so as to update the action bar
        new Handler().post(new Runnable() {
            public void run() {
                //now refresh the action bar if it already loaded
                refreshActionBar();
            }
        });
    }

    //this method will save the particular post to a bookmark file from where users can access it later
    public void saveIntoBookmark() {
        // There is no duplicate check here. The menu calls this only while isAlreadyBookmarked is
        // false. The new entry goes first, ahead of the stored ones.
        if(bookmarkBundle != null) {
            String bookmarkFileName = Definitions.POST_LIST_FILE + ".-57";
            //list that will hold old and new saved bookmarks
            List<Map<String, Object>> listRefreshed = new ArrayList<Map<String, Object>>();
            //add a new bookmark to the list
            listRefreshed.add(bookmarkBundle);

            //get the list of all bookmarks and add the new one to it.
            String jsonObject = db.getFromFile(bookmarkFileName);
            if(jsonObject != null) {
                listRefreshed.addAll((List<Map<String, Object>>) gson.fromJson(jsonObject, List.class));
            }

            String listJSON = gson.toJson(listRefreshed, List.class);

            db.saveToFile(listJSON, bookmarkFileName);

            Toast.makeText(getApplicationContext(), "Bookmark added!", Toast.LENGTH_SHORT).show();

            //update that this post has been bookmarked
            isAlreadyBookmarked = true;

            //now refresh the action bar
            refreshActionBar();
        } else {
            // bookmarkBundle stays null until the post's JSON has been read, from the cache or the
            // server.
            Toast.makeText(getApplicationContext(), "You can only bookmark this post when it is loaded", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * If no bookmark file exists, nothing is written, no toast is shown and the state is left
     * unchanged.
     */
    public void removeFromBookmark() {
        if(bookmarkBundle != null) {
            String bookmarkFileName = Definitions.POST_LIST_FILE + ".-57";

            long postID = (long)bookmarkBundle.get("id");

            //get the list of all bookmarks
            String jsonObject = db.getFromFile(bookmarkFileName);
            if(jsonObject != null) {
                List<Map<String, Object>> listOfPosts = gson.fromJson(jsonObject, List.class);

                for (int i = 0; i < listOfPosts.size(); i++) {
                    if(postID == Math.round((Double) listOfPosts.get(i).get("id"))){
                        //post has been found. Remove this post, and look at the next one in its place
                        listOfPosts.remove(i--);
                    }
                }

                String listJSON = gson.toJson(listOfPosts, List.class);

                db.saveToFile(listJSON, bookmarkFileName);

                Toast.makeText(getApplicationContext(), "Bookmark removed!", Toast.LENGTH_SHORT).show();

                //update that this post is no longer bookmarked
                isAlreadyBookmarked = false;

                //now refresh the action bar
                refreshActionBar();
            }
        } else {
            Toast.makeText(getApplicationContext(), "Something went wrong. Please try again later", Toast.LENGTH_SHORT).show();
        }
    }
}
