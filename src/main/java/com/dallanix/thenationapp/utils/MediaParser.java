/*
 * Fills a list ImageView with a post's thumbnail, caching each image on external storage under its
 * media id. loadThumbnail shows the cached file when present; otherwise it fetches the media
 * record as JSON with Volley, reads the thumbnail URL, and hands it to saveImage. saveImage
 * downloads through Glide on a background AsyncTask, copies the bytes into the cache file, and
 * posts the final load back through a Handler. Each failure path posts the list placeholder
 * instead.
 */
package com.dallanix.thenationapp.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.dallanix.thenationapp.MyApplication;
import com.dallanix.thenationapp.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class MediaParser {

    public static void loadThumbnail(final Context ctx, long mediaID, final ImageView imgView) {

        // One cache file per media id, named by the id alone with no extension.
        final File mediaFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+ Definitions.MEDIA_PATH + mediaID);

        if (mediaFile.exists()){

            Glide.with(ctx).load(mediaFile).error(R.drawable.list_placeholder).into(imgView);

        }else {

            //fetching medialink of any post
            String media_link = "https://www.news-site.example/wp-json/wp/v2/media/" + mediaID;

            StringRequest req = new StringRequest(Request.Method.GET, media_link,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            // Gson with Map.class returns nested maps, so each level below is
                            // reached by casting.
                            Map<String, Object> resMap = new Gson().fromJson(
                                    response, Map.class);

                            try {
                                // Walks media_details, then sizes, then thumbnail, then
                                // source_url; a missing level gives null and the next lookup
                                // throws.
                                Map<String, Object> mediaDetails = (Map<String, Object>) resMap.get("media_details");

                                Map<String, Object> mediaSize = (Map<String, Object>) mediaDetails.get("sizes");

                                Map<String, Object> thumbnailLinks = (Map<String, Object>) mediaSize.get("thumbnail");

                                String media = thumbnailLinks.get("source_url").toString();

                                // The cache file is passed along so the download lands where the
                                // next call will find it.
                                saveImage(ctx, media, mediaFile, imgView);
                            } catch (NullPointerException e) {
                                // A record with no thumbnail size, as for a small image, shows the
                                // placeholder.
                                Glide.with(ctx).load(R.drawable.list_placeholder).into(imgView);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network or HTTP errors show the placeholder.
                    Glide.with(ctx).load(R.drawable.list_placeholder).into(imgView);

                }
            });

// Adding String request to request queue
            MyApplication.getInstance().addToRequestQueue(req);
        }
    }

    /**
     * Must be called on a thread with a Looper, normally the main thread, because the Handler
     * below posts the image loads back to that thread.
     */
    public static void saveImage(final Context context, final String mediaLink, final File out, final ImageView imgView){

        // Bound to the calling thread's Looper, so the posted Glide loads touch the ImageView
        // there, not on the worker.
        final Handler mHandler = new Handler();

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... mVoid) {

                InputStream in = null;

                OutputStream out_ = null;

                try{

                    // get() blocks until Glide has the full-size file in its own cache, which is
                    // why this runs in doInBackground.
                    File targetLocation =
                            Glide.with(context).load(mediaLink).downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();

                    if (!out.exists()) {

                        // If the file can't be created the task returns without touching the view.
                        if (!out.createNewFile()){
                            Log.d("Error creating file", out.toString());
                            return null;
                        }
                    }

                    try {
                        in = new BufferedInputStream(
                                new FileInputStream(targetLocation));
                        out_ = new BufferedOutputStream(
                                new FileOutputStream(out)); //write output

                        // Copies in 1 KB chunks until read reports end of stream.
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = in.read(buf)) > 0) {
                            out_.write(buf, 0, len);
                        }
                        out_.flush();

                    } finally {

                        try {
                            if (out_ != null){
                                out_.close();
                            }
                        } catch (IOException e){
                            e.printStackTrace();
                        }

                        // A non-null input stream means the source was opened, so the saved copy
                        // is shown.
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Glide.with(context).load(out).error(R.drawable.list_placeholder).into(imgView);
                                }
                            });

                        } else {
                            // The source never opened, so the placeholder is shown.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Glide.with(context).load(R.drawable.list_placeholder).into(imgView);
                                }
                            });
                        }
                    }

                } catch (InterruptedException | ExecutionException | IOException e) {
                    // Download, wait or I/O failures show the placeholder.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Glide.with(context).load(R.drawable.list_placeholder).into(imgView);
                        }
                    });
                    e.printStackTrace();
                }

                return null;
            }
        }.execute();
    }

}
