/*
 * Provides an in-memory media store through a ContentProvider registered under
 * MediaStore.AUTHORITY, so the app's resolver queries for video, image and thumbnail uris land in
 * three SQLite tables. A uri is mapped to its table by its path. Inserts and deletes notify the
 * uri, and query cursors watch it, so loaders re-query after changes. Tests call install, then add
 * to write a real file and insert its row the way the scanner would.
 */
package com.garlavo.divxmobile2016.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The device's media store for tests: videos, images and video thumbnails in an in-memory SQLite
 * database under the "media" authority, with the columns the app reads. Queries honour selection and
 * order, a change notifies the store's uris and a delete removes the files, as the platform's provider does.
 */
public class TestMediaStore extends ContentProvider {

    /**
     * Created in onCreate and held only in memory, so every install starts with empty tables.
     */
    private SQLiteDatabase mDb;

    /** registers a fresh store for the running test */
    public static TestMediaStore install() throws ReflectiveOperationException {
        // Registering under the platform's media authority makes ordinary MediaStore uris resolve
        // to this provider.
        return Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database.
        mDb = SQLiteDatabase.create(null);
        // Videos and images share one column list, so one insert helper serves both tables.
        String media = "(_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, _display_name TEXT, datetaken INTEGER,"
                + " date_added INTEGER, date_modified INTEGER, mime_type TEXT, duration INTEGER, latitude REAL,"
                + " longitude REAL, _size INTEGER, bucket_display_name TEXT, width INTEGER, height INTEGER)";
        mDb.execSQL("CREATE TABLE video" + media);
        mDb.execSQL("CREATE TABLE images" + media);
        mDb.execSQL("CREATE TABLE videothumbnails(_id INTEGER PRIMARY KEY, _data TEXT, video_id INTEGER, kind INTEGER)");
        return true;
    }

    /**
     * Writes bytes to a file under the external storage folder and enters it in the store, as the
     * media scanner would; date_added in seconds. Returns the file.
     */
    public File add(Uri table, String relativePath, String mimeType, long dateAddedSeconds, long duration, byte[] bytes)
            throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), relativePath);
        // Creates the folder chain, so a path such as "Download/cat.jpg" works on fresh storage.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        String name = file.getName();
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        // The title is the name without its last extension, so "cat.jpg" gives "cat". A name with
        // no dot gives index -1, and substring then throws.
        values.put("title", name.substring(0, name.lastIndexOf('.')));
        values.put("_display_name", name);
        values.put("date_added", dateAddedSeconds);
        values.put("date_modified", dateAddedSeconds);
        values.put("mime_type", mimeType);
        values.put("duration", duration);
        values.put("_size", bytes.length);
        // The bucket is the parent folder's name, for example "Download" for "Download/cat.jpg".
        values.put("bucket_display_name", file.getParentFile().getName());
        // Goes through the resolver rather than mDb, so insert below runs and notifies observers
        // of the table uri.
        RuntimeEnvironment.getApplication().getContentResolver().insert(table, values);
        return file;
    }

    private static String table(Uri uri) {
        String path = uri.getPath();
        // Checked first because "/video/thumbnails" also contains "/video/". Any path naming none
        // of the three tables gives null.
        if (path.contains("/video/thumbnails")) {
            return "videothumbnails";
        }
        return path.contains("/video/") ? "video" : path.contains("/images/") ? "images" : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = mDb.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
        // The cursor watches the queried uri, so the notifyChange in insert and delete makes
        // loaders reload.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDb.insert(table(uri), null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        // The new row's uri is the table uri with the row id appended.
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // as on the phone, the store removes the files of the rows it deletes
        try (Cursor files = mDb.query(table(uri), new String[]{"_data"}, selection, selectionArgs, null, null, null)) {
            while (files.moveToNext()) {
                new File(files.getString(0)).delete();
            }
        }
        int rows = mDb.delete(table(uri), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
