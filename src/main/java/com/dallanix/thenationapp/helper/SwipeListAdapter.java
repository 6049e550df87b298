/*
 * Binds NewsList items to list_row views: thumbnail, title, excerpt and a reformatted post time.
 * Rows are recycled through convertView, and the inflater is fetched lazily on the first getView
 * call. Thumbnails are handed to MediaParser.loadThumbnail, which fills the ImageView later from
 * disk or the network.
 */
package com.dallanix.thenationapp.helper;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallanix.thenationapp.R;
import com.dallanix.thenationapp.utils.MediaParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SwipeListAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater;
    /**
     * The list is held by reference, so the caller's later changes show after
     * notifyDataSetChanged.
     */
    private List<NewsList> newsList;

    public SwipeListAdapter(Activity activity, List<NewsList> newsList) {
        this.activity = activity;
        this.newsList = newsList;
    }

    @Override
    public int getCount() {
        return newsList.size();
    }

    @Override
    public Object getItem(int location) {
        return newsList.get(location);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids do not follow an item if the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null)
            convertView = inflater.inflate(R.layout.list_row, null);

        ImageView postImage = (ImageView) convertView.findViewById(R.id.post_dp);
        TextView postTitle = (TextView) convertView.findViewById(R.id.post_title);
        TextView postExcerpt = (TextView) convertView.findViewById(R.id.post_excerpt);
        TextView postViews = (TextView) convertView.findViewById(R.id.post_time);

        // getting newsList data for the row
        postImage.setImageResource(R.drawable.list_placeholder);

        // Setting the placeholder first clears an image left on a recycled row; a mediaID of 0
        // keeps the placeholder.
        if (newsList.get(position).mediaID != 0){
            MediaParser.loadThumbnail(activity.getApplicationContext(), newsList.get(position).mediaID, postImage);
        }

        // title
        postTitle.setText(String.valueOf(newsList.get(position).title));

        // excerpt
        postExcerpt.setText(newsList.get(position).excerpt);

        String formattedDate;

        String postTime = newsList.get(position).postTime;

        SimpleDateFormat ft =
                new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");

        try {
           // The "T" between date and time is replaced so an ISO-style timestamp fits the
           // space-separated pattern; parse reads from the start and ignores text after the match,
           // such as a zone suffix.
           Date postDate = ft.parse(postTime.replace("T", " "));

            // Output is 12-hour time with an AM/PM marker, then day/month/two-digit year, in the
            // default locale.
            ft = new SimpleDateFormat ("h:mm a dd/MM/yy");

            formattedDate = ft.format(postDate);
        } catch (ParseException e) {
            Log.i("DATE FORMATTING", e.toString());
            // A time that does not parse leaves the label blank instead of failing the row.
            formattedDate = "";
        }

        postViews.setText(formattedDate);

        return convertView;
    }


}
