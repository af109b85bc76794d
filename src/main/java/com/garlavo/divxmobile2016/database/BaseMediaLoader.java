/*
 * Runs a CursorLoader through a LoaderManager, built from a Bundle of query arguments. Each
 * finished cursor is wrapped as a StockCursor carrying those arguments as extras and handed to a
 * Callbacks object. load stores the arguments and callbacks, and starts the loader only when the
 * loader-type argument equals CURSOR. restartLoader and destroy read the stored arguments, so load
 * has to run first. The loader id is the hash of the loader-type string, so instances with the
 * same type share one loader in a given LoaderManager.
 */
package com.garlavo.divxmobile2016.database;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.media.StockCursor;

public class BaseMediaLoader
{
    private final LoaderManager mLoaderManager;

    public BaseMediaLoader(LoaderManager loaderManager)
    {
        this.mLoaderManager = loaderManager;
    }

    /**
     * Returned by getLoaderId when no arguments are stored or they carry no loader type.
     */
    protected static final int INVALID_ID = -1;
    private Bundle mArgs;
    /**
     * The default callbacks do nothing, so a load finishes silently until setCallbacks supplies
     * real ones. Setting null makes onLoadFinished skip wrapping altogether.
     */
    private Callbacks mCallbacks = new Callbacks()
    {
        @Override
        public void onLoadFinished(Cursor c) {}

        @Override
        public void onLoaderReset() {}
    };
    /**
     * Holds the last StockCursor handed to the callbacks; destroy closes it.
     */
    private MediaCursorWrapper mActiveCursor;

    public Bundle getArgs()
    {
        return mArgs;
    }

    public void setArgs(Bundle arguments)
    {
        this.mArgs = arguments;
    }

    public Callbacks getCallbacks()
    {
        return mCallbacks;
    }

    public void setCallbacks(Callbacks callbacks)
    {
        this.mCallbacks = callbacks;
    }

    protected MediaCursorWrapper getActiveCursor()
    {
        return mActiveCursor;
    }

    /**
     * Closes the previous cursor before replacing it, so only one wrapped cursor is open at a
     * time; a cursor the loader hands again (as on each restart) stays open under its new wrapper.
     * Callers must not keep using an earlier cursor after a new load finishes.
     */
    protected void setActiveCursor(MediaCursorWrapper activeCursor)
    {
        if (mActiveCursor == null || mActiveCursor.getWrappedCursor() != activeCursor.getWrappedCursor()) closeActiveCursor();
        this.mActiveCursor = activeCursor;
    }

    private void closeActiveCursor()
    {
        // Skipping an already closed cursor avoids a second close. The field is cleared either
        // way.
        if (mActiveCursor != null && !mActiveCursor.isClosed())
        {
            mActiveCursor.close();
        }
        mActiveCursor = null;
    }

    /**
     * The id is derived only from the type string, so any two argument bundles with the same
     * loader type give the same id.
     */
    public final int getLoaderId()
    {
        if (getArgs() != null)
        {
            final String type =  getArgs().getString(ARG_LOADER_TYPE);
            if (type != null) return type.hashCode();
        }
        return INVALID_ID;
    }

    public LoaderManager getLoaderManager()
    {
        return mLoaderManager;
    }

    @CallSuper
    public boolean load(Bundle arguments, Callbacks callbacks)
    {
        this.setArgs(arguments);
        this.setCallbacks(callbacks);
        boolean result = false;

        // Arguments and callbacks are stored even when the type is not CURSOR, and then false is
        // returned. For CURSOR, initLoader reuses a loader that already has this id in the manager
        // instead of creating a new one.
        final String type =  arguments.getString(ARG_LOADER_TYPE);
        if (StockType.CURSOR.equals(type))
        {
            getLoaderManager().initLoader(this.getLoaderId(), this.getArgs(), new BaseLoaderCallbacks());
            result = true;
        }

        return result;
    }

    @CallSuper
    public void destroy()
    {
        // The active cursor is closed first, then the loader is destroyed only for the CURSOR
        // type.
        closeActiveCursor();
        final String type =  getArgs().getString(ARG_LOADER_TYPE);
        if (StockType.CURSOR.equals(type))
        {
            getLoaderManager().destroyLoader(getLoaderId());
        }
    }

    @CallSuper
    public void restartLoader()
    {
        final String type =  getArgs().getString(ARG_LOADER_TYPE);
        if (StockType.CURSOR.equals(type))
        {
            // restartLoader drops the loader with this id and builds a new one from the current
            // stored arguments through onCreateLoader.
            getLoaderManager().restartLoader(getLoaderId(), getArgs(), new BaseLoaderCallbacks());
        }
    }

    public interface Callbacks
    {
        void onLoadFinished(Cursor c);
        void onLoaderReset();
    }

    public class BaseLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor>
    {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args)
        {
            // The manager passes the bundle given to initLoader or restartLoader, so a missing
            // bundle fails fast here.
            if (args == null) throw new IllegalStateException("args cannot be null");
            final String type =  args.getString(ARG_LOADER_TYPE);
            if (StockType.CURSOR.equals(type))
            {
                return createCursorLoader(args);
            }
            else
            {
                throw new UnsupportedOperationException("unknown loader id [" + id + "] expected " + type);
            }
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data)
        {
            if (mCallbacks != null)
            {
                // Extras are set before the callback runs, so isVideo and isPhoto on the wrapper
                // can fall back to the content-hint argument.
                setActiveCursor(new StockCursor(data));
                mActiveCursor.setExtras(mArgs);
                mCallbacks.onLoadFinished(mActiveCursor);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader)
        {
            final int id = getLoaderId();
            // A reset is forwarded only for the loader whose id matches this instance's current
            // type hash.
            if (loader.getId() == id && mCallbacks != null)
            {
                mCallbacks.onLoaderReset();
            }
        }
    }

    /**
     * Converts the CharSequence arrays for projection and selection arguments to String arrays, so
     * both arrays must be present in the bundle. The application context from DivXMobileApp is
     * used for the CursorLoader.
     */
    private Loader<Cursor> createCursorLoader(Bundle args)
    {
        final Uri uri = args.getParcelable(ARG_URI);
        final CharSequence[] projectionIn = args.getCharSequenceArray(ARG_PROJECTION);
        final String[] projectionOut = new String[projectionIn.length];
        int i = 0;
        for (CharSequence item : projectionIn)
        {
            projectionOut[i++] = item.toString();
        }

        final String selection = args.getString(ARG_SELECTION);

        final CharSequence[] selectionArgsIn = args.getCharSequenceArray(ARG_SELECTION_ARGS);
        final String[] selectionArgsOut = new String[selectionArgsIn.length];
        i = 0;
        for (CharSequence item : selectionArgsIn)
        {
            selectionArgsOut[i++] = item.toString();
        }

        final String sortOrder = args.getString(ARG_SORT_ORDER);

        return new CursorLoader(DivXMobileApp.getContext(), uri, projectionOut, selection, selectionArgsOut, sortOrder);
    }

    /**
     * Bundle keys: load, the loader callbacks and createCursorLoader read the first six, and
     * MediaCursorWrapper reads ARG_CONTENT_HINT.
     */
    public static final String ARG_LOADER_TYPE = "arg-loader-type";
    public static final String ARG_URI = "arg-uri";
    public static final String ARG_PROJECTION = "arg-projection";
    public static final String ARG_SELECTION = "arg-selection";
    public static final String ARG_SELECTION_ARGS = "arg-selection-args";
    public static final String ARG_SORT_ORDER = "arg-sort-order";
    public static final String ARG_CONTENT_HINT = "arg-content-type";
    public static final String ARG_INCLUDE_FOLDERS  = "arg-include-folders";
    public static final String ARG_CAST_ON_LOAD = "arg-cast-on-load";
    public static final String ARG_STARTING_ITEM_INDEX = "arg-starting-item-index";

    /**
     * CURSOR is the only type value that load, restartLoader, destroy and onCreateLoader act on.
     */
    public interface StockType
    {
        String CURSOR = "CURSOR";
    }


}
