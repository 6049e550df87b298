/*
 * Stores text and JSON row lists as files in a folder on external storage, and manages the cache
 * made of that folder and the media folder. The constructor creates the folders, so an instance
 * must exist before any read or write. Reads and writes go through getFromFile and saveToFile;
 * updateFile and updateLimitedRows read the current contents first, merge, then rewrite the whole
 * file. flushCache and getCacheSize treat files named with the POST_LIST_FILE prefix as kept data,
 * not cache.
 */
package com.dallanix.thenationapp.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class NoSQLite {

	Context context;
    Gson gson;
	
	File nosqlite_folder;

	public NoSQLite(Context con) {
		context = con;
		
		// The app folder is made before its subfolders because mkdir creates one level only and
		// fails when the parent is missing.
		File folder = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath()+Definitions.APP_DATA_PATH);
		
		nosqlite_folder = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath()+Definitions.NOSQLITE_PATH);

        File media_folder = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath()+Definitions.MEDIA_PATH);

		if (!folder.exists()) {
			folder.mkdir();
		}
		
		if (!nosqlite_folder.exists()) {
			nosqlite_folder.mkdir();
		}

        if (!media_folder.exists()){

            media_folder.mkdir();
        }

        this.gson = new Gson();
	}
	
	// saves a file
	public boolean saveToFile(String data, String filename) {
		boolean status = false;
		File file = new File(nosqlite_folder.getAbsolutePath(), filename);
		
		try {
            FileOutputStream outputStream = new FileOutputStream(file);
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
					outputStream);
			try {
				outputStreamWriter.write(data);
			} finally {
				outputStreamWriter.close();
			}

			status = true;
		} catch (IOException e) {
			Log.e("Exception", "File write failed: " + e.toString());
		}
		
		return status;

	}

    /**
     * Writes entries, topped up with stored rows taken from the start of the file until rowLimit
     * is reached. For example, 3 entries with limit 10 and 20 stored rows adds the first 7 stored
     * rows. If fewer rows are stored, all of them are added. A null rowLimit or a missing or
     * unreadable file writes only entries. The caller's entries list is extended in place.
     */
    public boolean updateLimitedRows(List<Object> entries, String filename, Integer rowLimit){

        File downloadFile = new File(nosqlite_folder.getAbsolutePath(), filename);
        // Read
        String data = getFromFile(filename);

        List<LinkedHashMap<String, Object>> retrieved = null;

        if (data != null){

            retrieved = new ArrayList<>();

            try {
                retrieved = gson.fromJson(data, List.class);
            } catch (JsonSyntaxException e) {
                // Unreadable stored rows count as none, so the entries replace them.
            }

        }

        if (rowLimit != null && entries.size() < rowLimit && retrieved != null){

            // rowLimit exceeds entries.size() here, so diff is the free room: limit 10 with 3
            // entries gives 7.
            int diff = Math.abs(entries.size() - rowLimit);
            if (diff <= retrieved.size()){
                for (int i = 0; i < diff; i++){
                    entries.add(retrieved.get(i));
                }
            } else {
                entries.addAll(retrieved);
            }
        }

        //Write

        boolean success = false;

        // Entries and the appended stored rows are serialized together as one JSON array that
        // overwrites the file.
        String tex = gson.toJson(entries, List.class);

        try {

            FileOutputStream outputStream = new FileOutputStream(downloadFile);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
                    outputStream);

            try {
                outputStreamWriter.write(tex);
            } finally {
                outputStreamWriter.close();
            }

            success = true;
        }

        catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }

        return success;
    }
	
	/**
	 * Rewrites the file with data joined to the stored text: rear true puts data first, false puts
	 * it last. Stored "bc" with data "a" and rear true gives "abc". A missing file counts as
	 * empty.
	 */
	public boolean updateFile(String data, String filename, boolean rear){
		String ret = getFromFile(filename);

		String source = new String();
		
		if (ret != null) {
			source = ret;
		}
		
		if (rear) {
			source = data + source;
		} else {
			source = source + data;			
		}

		return saveToFile(source, filename);
	}

	// gets the data from file
	public String getFromFile(String filename) {

		String ret = null;
        File filesdcard = new File(nosqlite_folder.getAbsolutePath(), filename);

		try {
			InputStream inputStream = new FileInputStream(filesdcard);
	
			if (inputStream != null) {
				InputStreamReader inputStreamReader = new InputStreamReader(
						inputStream);
				BufferedReader bufferedReader = new BufferedReader(
						inputStreamReader);
				String receiveString = "";
				StringBuilder stringBuilder = new StringBuilder();
	
				try {
					// readLine drops line breaks, so a multi-line file comes back joined with
					// nothing between the lines.
					while ((receiveString = bufferedReader.readLine()) != null) {
						stringBuilder.append(receiveString);
					}
				} finally {
					inputStream.close();
				}
				ret = stringBuilder.toString();
			}
		} catch (FileNotFoundException e) {
			Log.e("login activity", "File not found: " + e.toString());
		} catch (IOException e) {
			Log.e("login activity", "Can not read file: " + e.toString());
		}

		return ret;
	}

    /**
     * Deletes cached data: everything in the nosqlite folder except names starting with
     * POST_LIST_FILE, and the whole media folder. Exceptions are swallowed, so a partial delete is
     * silent.
     */
    public void flushCache(){

        File nosqlite = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+ Definitions.NOSQLITE_PATH);
        File media = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+ Definitions.MEDIA_PATH);

        FilenameFilter filenameFilter = new FilenameFilter() {
            @Override
            public boolean accept(File file, String name) {
                boolean accept = true;
                if (name.startsWith(Definitions.POST_LIST_FILE)){
                    accept = false;
                }
                return accept;
            }
        };

        try {
            // When a kept file remains, deleting the nosqlite folder itself fails and it stays in
            // place.
            delDir(nosqlite, filenameFilter);
            // The media folder itself is removed too; only the NoSQLite constructor recreates it.
            delDir(media, null);
        } catch (Exception ex){

        }

    }

    /**
     * Deletes file, or a folder with everything the filter accepts, depth first. The filter
     * applies at every level. Returns false at the first failed delete, leaving the remaining
     * entries, and false for null or a path that is neither file nor folder.
     */
    public boolean delDir(File file, FilenameFilter filenameFilter) {
        if (file!=null && file.isDirectory()) {
            String[] children = file.list(filenameFilter);
            for (int i = 0; i < children.length; i++) {
                boolean success = delDir(new File(file, children[i]), filenameFilter);
                if (!success) {
                    return false;
                }
            }
            // A folder is removed only after its accepted children, and fails while any rejected
            // child remains.
            return file.delete();
        } else if(file!=null && file.isFile()) {
            return file.delete();
        }else {
            return false;
        }
    }

    /**
     * Reports the cache size counted the same way flushCache deletes, in megabytes with two
     * decimals.
     */
    public String getCacheSize(){

        FilenameFilter filenameFilter = new FilenameFilter() {
            @Override
            public boolean accept(File file, String name) {
                boolean accept = true;
                if (name.startsWith(Definitions.POST_LIST_FILE)){
                    accept = false;
                }
                return accept;
            }
        };

        File nosqlite = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+ Definitions.NOSQLITE_PATH);

        File media = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+ Definitions.MEDIA_PATH);

        double totalSize = 0;

        try {
            // Bytes are integer-divided to KB, then divided to MB: 3,145,728 bytes gives 3072 KB
            // and 3.0, shown as "3.00 MB". An exception leaves 0.
            totalSize = Math.round((getFolderSize(nosqlite, filenameFilter) + getFolderSize(media, null)) / 1024L) / 1024.0;
        } catch (Exception ex){

        }

        // Formatting uses the default locale, so the decimal mark may be a comma.
        String asString = String.format("%.2f", totalSize);

        return asString + " MB";
    }

    /**
     * Adds up file lengths recursively, leaving out the names that filenameFilter rejects. For a
     * plain file it returns that file's length.
     */
    public static long getFolderSize(File f, FilenameFilter filenameFilter) {
        long size = 0;
        if (f!=null && f.isDirectory()) {
            for (File file : f.listFiles(filenameFilter)) {
                size += getFolderSize(file, filenameFilter);
            }
        } else {
            // A path that does not exist adds 0, since File.length returns 0 for it.
            size = f.length();
        }
        return size;
    }
	
}
