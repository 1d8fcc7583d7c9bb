/*
 * Keeps a local cache of image feeds in step with the server and returns the merged list. A run
 * first reads the cached list from a serialized file, then asks the server for the current feed
 * ids. It keeps the cached feeds whose ids are still listed and collects the ids that are not
 * cached. Those missing ids are fetched in one request, appended to the kept feeds, and the whole
 * list is written back to the file. The list lives in the static feedsGot, which the finally block
 * returns; status and errorMessage tell how the run ended.
 */
package br.com.nortenex.caemarcm.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;

import br.com.nortenex.caemarcm.R;
import br.com.nortenex.caemarcm.entities.ImageFeed;
import br.com.nortenex.caemarcm.entities.MyInteger;
import br.com.nortenex.caemarcm.models.ResourceManagerStatusTypes;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

public class FeedsGetterLoader extends AsyncTaskLoader<ArrayList<ImageFeed>> {


    /**
     * Static, so one list is shared by every instance and by any code reading this field. Each run
     * first reassigns it from the cache file, a new empty list, or null.
     */
    public static ArrayList<ImageFeed> feedsGot;

    /**
     * Stays WHAT_NOT_STARTED until a run sets it. Neither this nor errorMessage is cleared at the
     * start of a run.
     */
    private int status = ResourceManagerStatusTypes.WHAT_NOT_STARTED;
    private String errorMessage;
    public FeedsGetterLoader(Context context) {
        super(context);
    }


    @Override
    public ArrayList<ImageFeed> loadInBackground() {

            try {
                // The cache file name comes from a string resource, and the file sits in the
                // application's private files directory.
                File local = new File(getContext().getApplicationContext().getFilesDir(), getContext().getString(R.string.FILE_LOCAL_FEEDS));

                try {

                    if (local.exists()) {

                        FileInputStream fis = new FileInputStream(local);
                        try {
                            ObjectInputStream is = new ObjectInputStream(fis);

                            // The file holds one Java-serialized ArrayList of ImageFeed, written
                            // further down in this same method. The cast is unchecked.
                            feedsGot = (ArrayList<ImageFeed>) is.readObject();

                            is.close();
                        } finally {
                            fis.close();
                        }
                    } else {
                        // With no cache file yet, the empty list sends every server id to the
                        // fetch request below.
                        feedsGot = new ArrayList<>();
                    }



                } catch (IOException | ClassNotFoundException e1) {
                    // An unreadable or incompatible cache file is deleted, and feedsGot becomes
                    // null. The id branch below treats null like a first run: it starts a fresh
                    // list and fetches every id.
                    if(local.exists()){
                        local.delete();
                    }
                    feedsGot = null;
                }

                URL url = new URL(getContext().getResources().getString(R.string.SERVER_URL_IMAGE_FEEDS_IDS_PATH));
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("key", getContext().getResources().getString(R.string.API_KEY));
                urlConnection.setConnectTimeout(getContext().getResources().getInteger(R.integer.HTTP_REQUEST_TIMEOUT_TIME));

                ArrayList<MyInteger> ids;

                // Set when new feeds are added or cached feeds were dropped, so the file is
                // rewritten only when its content changes.
                boolean needToWriteLocal = false;

                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream iStream = urlConnection.getInputStream();
                    InputStreamReader is = new InputStreamReader(iStream);

                    Gson gson = new Gson();
                    // An empty body gives null here. Arrays.asList then throws into the catch,
                    // which sets WHAT_ERROR_SERVER_OFFLINE.
                    MyInteger[] myIntegers = gson.fromJson(is, MyInteger[].class);
                    ArrayList<MyInteger> feedsOldIDS = new ArrayList<>(Arrays.asList(myIntegers));
                    ids = new ArrayList<>();
                    ArrayList<ImageFeed> imgF = new ArrayList<>();
                    if (feedsGot != null) {
                        // An empty cache with a non-empty id list means every id has to be
                        // fetched. An empty cache with an empty id list leaves ids empty, so
                        // nothing is fetched and the run ends in WHAT_GETTING_DONE.
                        if (feedsGot.size() == 0 && feedsOldIDS.size() > 0) {
                            ids = feedsOldIDS;
                        } else {
                            if (feedsGot.size() > 0) {
                                // For each server id the cache is scanned. A match copies that
                                // cached feed into imgF; reaching the last cached feed with no
                                // match adds the id to ids. Example: cached feeds 1, 2, 3 and
                                // server ids 2, 4 give imgF [feed 2] and ids [4]. Feeds 1 and 3
                                // drop out, and imgF follows the server's id order.
                                for (int i = 0; i < feedsOldIDS.size(); i++) {
                                    for (int j = 0; j < feedsGot.size(); j++) {
                                        if (feedsGot.get(j).getId() == feedsOldIDS.get(i).getI()) {
                                            imgF.add(feedsGot.get(j));
                                            break;
                                        }else{
                                            if(j==(feedsGot.size()-1)){
                                                ids.add(feedsOldIDS.get(i));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        feedsGot = new ArrayList<>();
                        ids = feedsOldIDS;
                    }

                    // A size mismatch means cached feeds were dropped. The kept list replaces
                    // feedsGot and the file is rewritten, here as well, so the dropped feeds leave
                    // it even when nothing new is fetched. In the example, 1 differs from 3.
                    if (imgF.size() != feedsGot.size()) {
                        needToWriteLocal = true;
                        feedsGot = imgF;
                        ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(local));
                        oos.writeObject(feedsGot);
                        oos.close();
                    }
                    urlConnection.disconnect();
                } else {
                    // The id request failed, so ids stays null and no feed request is made.
                    // feedsGot is returned as read from the cache, which may be null.
                    status =ResourceManagerStatusTypes.WHAT_ERROR_SERVER_OFFLINE;
                    errorMessage = getContext().getString(R.string.server_offline_message);
                    urlConnection.disconnect();
                    ids = null;
                }
                if (ids != null && ids.size() > 0) {
                    // Joins the ids with commas. For example, ids 4, 7, 9 give "4,7,9": the last
                    // id is added without a comma and the loop stops.
                    String idsParameter = "";
                    for (int i = 0; i < ids.size(); i++) {
                        if (i == (ids.size() - 1)) {
                            idsParameter += ids.get(i).getI();
                            break;
                        }
                        idsParameter += ids.get(i).getI() + ",";
                    }

                    // The joined ids are appended straight to the path resource, which has to end
                    // where the list belongs.
                    url = new URL(getContext().getResources().getString(R.string.SERVER_URL_IMAGE_FEEDS_BY_IDS_PATH) + idsParameter);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestProperty("key", getContext().getResources().getString(R.string.API_KEY));
                    urlConnection.setConnectTimeout(getContext().getResources().getInteger(R.integer.HTTP_REQUEST_TIMEOUT_TIME));

                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream iStream = urlConnection.getInputStream();
                        InputStreamReader is = new InputStreamReader(iStream);

                        Gson gson = new Gson();
                        ImageFeed[] itens = gson.fromJson(is, ImageFeed[].class);

                        ArrayList<ImageFeed> newFeeds = new ArrayList<>(Arrays.asList(itens));

                        urlConnection.disconnect();

                        // An empty reply counts as nothing new. The file is then rewritten only if
                        // cached feeds were dropped above.
                        if (newFeeds.size() == 0) {
                            newFeeds = null;
                        }

                        status = ResourceManagerStatusTypes.WHAT_GETTING_DONE;

                        if (newFeeds != null) {
                            // New feeds go after the kept ones, so the cached feeds come first in
                            // the returned list.
                            feedsGot.addAll(newFeeds);
                            needToWriteLocal = true;
                        }

                        if (needToWriteLocal) {
                            // The old file is removed and recreated. The full list, kept feeds
                            // plus new ones, is then serialized into it.
                            if (local.exists()) {
                                local.delete();
                            }

                            local.createNewFile();
                            ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(local));
                            oos.writeObject(feedsGot);
                            oos.close();
                        }

                        // WHAT_OPERATION_OK only when the merged list is non-empty; an empty list
                        // leaves the WHAT_GETTING_DONE set above.
                        if (feedsGot.size() > 0) {
                            status = ResourceManagerStatusTypes.WHAT_OPERATION_OK;
                        }

                    } else {
                        // feedsGot still holds the kept list. If cached feeds were dropped, the
                        // file was already rewritten with it above.
                        status = ResourceManagerStatusTypes.WHAT_ERROR_SERVER_OFFLINE;
                        errorMessage = getContext().getString(R.string.server_offline_message);
                        urlConnection.disconnect();
                    }
                }else if (ids != null) {
                    // When there is nothing to fetch, status is 5 however many cached feeds were
                    // kept. A failed id request keeps its status 2.
                    status=ResourceManagerStatusTypes.WHAT_GETTING_DONE;
                }
            } catch (IOException | RuntimeException e) {
                // RuntimeException also catches Gson parse errors and the exception that a null
                // array from an empty body causes.
                status = ResourceManagerStatusTypes.WHAT_ERROR_SERVER_OFFLINE;
                errorMessage = e.getMessage();
            } finally {
                // Returning from finally makes the method return feedsGot on every path, including
                // after an IOException or an unparsable reply (status 2). At that point it may hold
                // the cached list, the kept list or null.
                return feedsGot;
            }

    }


    public int getStatus() {
        return status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }


}
