/*
 * Extends the base media loader with two loader types whose rows come from raw SQL against the
 * app's own database. load first offers the request to the base class; only if that declines does
 * it read "arg-loader-type" and start a background task for DOWNLOADS or DMS. Each task builds its
 * query string, runs it off the UI thread, wraps the cursor in a MediaCursor carrying the same
 * extras, records it as the active cursor and passes it to the callbacks.
 */
package com.garlavo.divxmobile2016.media;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.util.Log;

import com.garlavo.divxmobile2016.database.BaseMediaLoader;
import com.garlavo.divxmobile2016.database.MediaDbHelper;

public class MediaLoader extends BaseMediaLoader {

    public static final String ARG_SERVER_ID = "arg-server-id";
    public static final String ARG_CONTAINER_ID = "arg-container-id";
    public static final String ARG_VIEWER_CLASSNAME = "arg-view-classname";

    /** Custom loader types, supported by BaseMediaLoader */
    public interface LoaderType extends StockType {
        String DMS = "DMS";
        String DOWNLOADS = "DOWNLOADS";
    }

    public MediaLoader(LoaderManager loaderManager) {
        super(loaderManager);
    }

    @Override
    public boolean load(Bundle args, Callbacks callbacks) {
        // Stays false when neither the base class nor either custom type matches, such as an
        // unknown type string, so the caller learns nothing was started.
        boolean loaded = false;

        // try to execute our custom query if the loader type is not a stock one
        if (!super.load(args, callbacks)) {
            if (LoaderType.DOWNLOADS.equals(args.getString("arg-loader-type"))) {
                loaded = true;
                // A new task is created on every call because an AsyncTask instance can be
                // executed only once.
                new AsyncDownloadsLoader(getArgs()).execute();
            } else if (LoaderType.DMS.equals(args.getString("arg-loader-type"))) {
                loaded = true;
                new AsyncDmsDirectoryLoader(getArgs()).execute();
            }
        }

        // finish
        return loaded;
    }

    /**
     * The DMS and Downloads queries are not LoaderManager loaders, so they run again as on load.
     */
    @Override
    public void restartLoader() {
        super.restartLoader();
        // Only the CURSOR stock type is left to the base restart; every other type goes back
        // through load with the saved arguments and callbacks.
        if (!StockType.CURSOR.equals(getArgs().getString(ARG_LOADER_TYPE))) {
            load(getArgs(), getCallbacks());
        }
    }

    private abstract class AsyncMediaDbLoader extends AsyncTask<Void, Void, Cursor> {

        protected final Bundle mExtras;

        public AsyncMediaDbLoader(Bundle extras) {
            mExtras = extras;
        }

        @Override
        protected Cursor doInBackground(Void... params) {
            // Stays null if building or running the query throws; the error is only logged.
            Cursor cursor = null;
            try {
                String query = buildQuery();
                cursor = executeQuery(query);
            } catch (Exception e) {
                Log.e(AsyncMediaDbLoader.class.getSimpleName(), "doInBackground: caught exception ", e);
            }
            return cursor;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            // With a null cursor or no callbacks nothing is delivered, so the caller gets no
            // onLoadFinished for this load.
            if (cursor != null && getCallbacks() != null) {
                MediaCursor mediaCursor = (new MediaCursor(cursor));
                // Must run before the cursor is read, because setExtras reads "arg-loader-type"
                // from these extras to choose DMS or media_item column indices.
                mediaCursor.setExtras(mExtras);

                // keep track of the active cursor
                setActiveCursor(mediaCursor);

                getCallbacks().onLoadFinished(mediaCursor);
            }
        }

        protected abstract String buildQuery();

        protected final Cursor executeQuery(String query) {
            MediaDbHelper database = MediaDbHelper.getInstance();
            // No selection arguments are bound; buildQuery has already written every value into
            // the SQL text.
            return database.getReadableDatabase().rawQuery(query, null);
        }
    }

    private class AsyncDownloadsLoader extends AsyncMediaDbLoader {

        public AsyncDownloadsLoader(Bundle extras) {
            super(extras);
        }

        @Override
        protected String buildQuery() {
            String sortOrder = mExtras.getString("arg-sort-order");
            // Matches media_item rows whose local_url contains "Download" anywhere; with no sort
            // order given this yields "SELECT * FROM media_item WHERE local_url LIKE '%Download%'
            // ORDER BY title ASC".
            String query = "SELECT * FROM media_item WHERE local_url LIKE '%Download%' ORDER BY " + (sortOrder == null ? "title ASC" : sortOrder);
            Log.d(AsyncDownloadsLoader.class.getSimpleName(), "buildQuery: " + query);
            return query;
        }
    }

    private class AsyncDmsDirectoryLoader extends AsyncMediaDbLoader {

        public AsyncDmsDirectoryLoader(Bundle extras) {
            super(extras);
        }

        @Override
        protected String buildQuery() {
            // escape single quotes so the ids stay inside their string literals
            String serverId = String.valueOf(mExtras.getString(ARG_SERVER_ID)).replace("'", "''");
            // String.valueOf turns a missing id into the text "null", so the query then compares
            // against that literal string instead of throwing.
            String containerId = String.valueOf(mExtras.getString(ARG_CONTAINER_ID)).replace("'", "''");
            String sortOrder = mExtras.getString("arg-sort-order");
            // getBoolean defaults to false, so folders are dropped unless the caller sets this
            // flag.
            boolean includeFolders = mExtras.getBoolean("arg-include-folders");

            // create query
            String query = "SELECT * FROM dms_media_item WHERE server_id= '" + serverId + "' AND parent_container_id= '" + containerId + "'";

            // filter out folders, if disabled
            if (!includeFolders) {
                // Keeps only rows typed "DmsFile", leaving out "DmsContainer" entries.
                query += " AND item_type= '" + Media.ItemType.DMS_FILE.getName() + "'";
            }

            // append sort order and return
            query += " ORDER BY " + (sortOrder == null ? "item_type, title ASC" : sortOrder);
            // The default order sorts item_type as text, so "DmsContainer" comes before "DmsFile"
            // and folders are listed first, each group by title.
            Log.d(AsyncDmsDirectoryLoader.class.getSimpleName(), "buildQuery: " + query);
            return query;
        }
    }
}
