/*
 * Plain data holder for one news post as shown in the list: ids, title, excerpt and the raw post
 * time string.
 */
package com.dallanix.thenationapp.helper;

public class NewsList {

    /**
     * A mediaID of 0 marks a post with no image; SwipeListAdapter then skips the thumbnail lookup.
     */
    public long id, mediaID;
    public String title, excerpt, postTime;

    public NewsList() {
    }

    public NewsList(long id, long mediaID, String title, String excerpt, String postTime){
        this.id = id;
        this.mediaID = mediaID;
        this.title = title;
        this.excerpt = excerpt;
        this.postTime = postTime;
    }

    public long getID(){
        return this.id;
    }

}
