/*
 * Shared constants for storage paths, preference and file keys, request codes and share text, plus
 * a string-joining helper.
 */
package com.dallanix.thenationapp.utils;

import java.util.List;

public class Definitions {

    /**
     * Paths are relative to the external storage root; NoSQLite and MediaParser prefix them with
     * it.
     */
    public static String PACKAGE_NAME, APP_DATA_PATH = "/.thenationapp/", NOSQLITE_PATH = "/.thenationapp/nosqlite/", MEDIA_PATH = "/.thenationapp/media/";
    /**
     * POST_LIST_FILE is matched as a name prefix by NoSQLite's cache filters, which keep such
     * files.
     */
    public static String POST_LIST_FILE = "postlist.nosqlite", CATEGORY_ID = "catID", LAST_QUERY_DATE = "lastQueryDate";
    public static String[] FEEDBACK_ADDRESS = new String[]{"contact@newsdesk.example"};

    public static final int SETTINGS_REQUEST_ID = 134;
    public static final String SETTINGS_TEXT_RESULT = "result_text_changed";

    /**
     * The text ends with a query parameter that is left open for a value to be appended.
     */
    public static final String SHARE_TEXT = "Download the Morning Ledger app on PlayStore to get the latest news straight to your phone!\n" +
            "http://play.google.com/store/apps/details?id=";

    /**
     * Joins with separator, skipping entries before the last that are empty or only spaces; the
     * last is always appended. ["a", " ", "b"] with "," gives "a,b"; an empty list gives "".
     */
    public static String implode(String separator, List<String> data) {
        StringBuilder sb = new StringBuilder();//construct a string buffer with no characters
        if(data.size() > 0) {
            for (int i = 0; i < data.size() - 1; i++) {
                if(!data.get(i).matches(" *")){
                    sb.append(data.get(i));//append string
                    sb.append(separator);//append separator
                }
            }
            sb.append(data.get(data.size() - 1));//append last string
        }
        return sb.toString();
    }
}
