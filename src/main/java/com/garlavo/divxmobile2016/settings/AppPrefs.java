/*
 * Static read and write helpers over the app's default shared preferences, reached through
 * DivXMobileApp.getContext() except in the list methods, which take a Context from the caller.
 * Each writer commits synchronously, and most return the commit result. The new-video, new-photo
 * and download counters also broadcast a badge refresh through LocalBroadcaster after a successful
 * commit, so badge views can reread the getters. Media selections are kept as Gson JSON under a
 * caller-chosen key and read back as video or photo resources. Clearing the Dropbox token also
 * drops the token held by the Dropbox SDK.
 */
package com.garlavo.divxmobile2016.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dropbox.core.android.AuthActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.LocalBroadcaster;
import com.garlavo.divxmobile2016.media.MediaResource;
import com.garlavo.divxmobile2016.media.photo.model.PhotoResource;
import com.garlavo.divxmobile2016.media.video.model.VideoResource;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Helper class to access application preferences
 */

public final class AppPrefs {

    /**
     * These are the stored key strings. Changing a string value would leave data already saved
     * under the old key unread, whatever the field is named.
     */
    private static final String DEVICE_ID = "device-id";
    private static final String DROPBOX_ACCESS_TOKEN = "dropbox-access-key";
    private static final String DROPBOX_FREE_SPACE = "dropbox-free-space-key";

    public static boolean storeDeviceId(String aDeviceId) {

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(DivXMobileApp.getContext());

        SharedPreferences.Editor prefEditor = prefs.edit();

        prefEditor.putString(DEVICE_ID, aDeviceId);

        // commit writes on the calling thread and returns false if the write failed; callers
        // receive that value unchanged.
        return prefEditor.commit();
    }

    public static String getDeviceId() {

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(DivXMobileApp.getContext());

        // Returns null when no id has been stored yet.
        return prefs.getString(DEVICE_ID, null);
    }

    public static boolean storeDropboxAccessToken(String aAccessToken) {

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(DivXMobileApp.getContext());

        SharedPreferences.Editor prefEditor = prefs.edit();

        prefEditor.putString(DROPBOX_ACCESS_TOKEN, aAccessToken);

        return prefEditor.commit();
    }

    public static String getDropboxAccessToken() {

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(DivXMobileApp.getContext());

        // A null result means no Dropbox link. CloudStorageFragment uses it to choose between
        // connecting and offering to disconnect.
        return prefs.getString(DROPBOX_ACCESS_TOKEN, null);
    }

    public static boolean clearDropboxAccessToken() {

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(DivXMobileApp.getContext());

        SharedPreferences.Editor prefEditor = prefs.edit();

        prefEditor.remove(DROPBOX_ACCESS_TOKEN);
        // The SDK keeps the finished sign-in's token for the process: a cleared token must not
        // be taken up from it again on the next resume.
        AuthActivity.result = null;

        return prefEditor.commit();
    }

    public static boolean setDropboxFreeSpaceAvailable(long aFreeSpaceBytes) {

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(DivXMobileApp.getContext());

        SharedPreferences.Editor prefEditor = prefs.edit();

        // The value is stored as given, including a negative one, which CloudStorageFragment
        // produces when usage exceeds the allocation.
        prefEditor.putLong(DROPBOX_FREE_SPACE, aFreeSpaceBytes);

        return prefEditor.commit();
    }

    public static long getDropboxFreeSpaceAvailable() {

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(DivXMobileApp.getContext());

        // Returns 0 when nothing has been stored, which cannot be told apart from a stored zero.
        return prefs.getLong(DROPBOX_FREE_SPACE, 0);
    }


    /**
     * If set to true, library server will start up the DLNA service to serve DMR content, even if
     * no DMR app is running
     */
    public static boolean isForceDLNAServiceEnabled() {

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(DivXMobileApp.getContext());
        // Defaults to false when the key has never been written.
        return prefs.getBoolean("force_dlna_service", false);
    }

    /**
     * Return boolean true if transcoding is enabled
     */
    public static boolean isTranscodingEnabled() {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(DivXMobileApp.getContext());
        return prefs.getBoolean("enable_transcoding", false);
    }


    /**
     * Return the transcode quality setting; always medium
     */
    public static TranscodePreference getTranscodeQualitySetting() {

        // A new instance is returned on each call, and the stored preferences are not consulted.
        return new TranscodePreferenceMedium();
    }



    /**
     *
     * Method to store an arraylist of MediaResources in the global preferences as JSON
     *
     */

    public static void saveSerializableArrayList(Context context, String key, ArrayList<MediaResource> list ){
        Gson gson = new Gson();
        // Gson writes a null list as the text "null", which the load methods below treat as empty.
        String json = gson.toJson(list);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString(key, json);
        prefEditor.commit();
    }



    public static ArrayList<MediaResource> loadSerializableVideoArrayList(Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // An absent key reads as "", so both a list that was never saved and a saved null list
        // yield an empty list rather than null.
        String json = prefs.getString(key, "");
        ArrayList<MediaResource> resultList;
        if (json.isEmpty() || "null".equals(json)) {
            resultList = new ArrayList<MediaResource>();
        } else {
            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the generic element type at runtime, so Gson
            // builds VideoResource objects. Loading a photo list here would still produce
            // VideoResource objects, and Gson ignores JSON fields that VideoResource lacks.
            Type type = new TypeToken<ArrayList<VideoResource>>(){}.getType();
            ArrayList<VideoResource> selectedItems = gson.fromJson(json, type);
            // ArrayList<VideoResource> cannot be assigned to ArrayList<MediaResource> because Java
            // generics are invariant. The items are therefore copied into a new list of the wider
            // type, presized to the parsed count.
            resultList = new ArrayList<MediaResource>(selectedItems.size());
            for (VideoResource item : selectedItems) {
                resultList.add(item);
            }
        }
        return resultList;
    }

    public static ArrayList<MediaResource> loadSerializablePhotoArrayList(Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String json = prefs.getString(key, "");
        ArrayList<MediaResource> resultList;
        if (json.isEmpty() || "null".equals(json)) {
            resultList = new ArrayList<MediaResource>();
        } else {
            Gson gson = new Gson();
            // Matches the video loader except that elements become PhotoResource, so each key must
            // be read with the loader for the type that was saved under it.
            Type type = new TypeToken<ArrayList<PhotoResource>>(){}.getType();
            ArrayList<PhotoResource> selectedItems = gson.fromJson(json, type);
            resultList = new ArrayList<MediaResource>(selectedItems.size());
            for (PhotoResource item : selectedItems) {
                resultList.add(item);
            }
        }
        return resultList;
    }

    public static boolean storeShowGridViewTitles(boolean booleanValue) {

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(DivXMobileApp.getContext());

        SharedPreferences.Editor prefEditor = prefs.edit();

        prefEditor.putBoolean("enable_show_gridview_titles", booleanValue);

        return prefEditor.commit();
    }

    public static boolean getShowGridViewTitles() {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(DivXMobileApp.getContext());

        // Unlike the other boolean settings here, this one defaults to true, so titles show until
        // false is stored.
        return prefs.getBoolean("enable_show_gridview_titles", true);

    }

    // add number of new videos found in the media sources to the shared preferences

    public static boolean addNewVideoCount(int numberOfVideos) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(DivXMobileApp.getContext());
        SharedPreferences.Editor prefEditor = prefs.edit();
        // Adds to the stored total rather than replacing it: a stored 3 plus 2 gives 5. A negative
        // argument lowers the total, and the sum wraps like any int addition past
        // Integer.MAX_VALUE.
        prefEditor.putInt("new_video_count", prefs.getInt("new_video_count",0) + numberOfVideos);
        boolean result = prefEditor.commit();

        if(result) {
            // Receivers are told only after the new value is on disk, so the count they reread is
            // the updated one.
            broadcastRefreshBadges();
        }

        return result;
    }

    public static int getNewVideoCount() {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(DivXMobileApp.getContext());

        return prefs.getInt("new_video_count",0);
    }

    public static boolean addNewPhotoCount(int numberOfPhotos) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(DivXMobileApp.getContext());
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putInt("new_photo_count", prefs.getInt("new_photo_count", 0) + numberOfPhotos);
        boolean result = prefEditor.commit();

        if(result) {
            broadcastRefreshBadges();
        }

        return result;
    }


    public static int getNewPhotoCount() {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(DivXMobileApp.getContext());

        return prefs.getInt("new_photo_count",0);
    }

    public static boolean clearNewVideoCount() {

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(DivXMobileApp.getContext());
        SharedPreferences.Editor prefEditor = prefs.edit();
        // Writes 0 rather than removing the key; getNewVideoCount reads 0 either way.
        prefEditor.putInt("new_video_count", 0);
        boolean result = prefEditor.commit();

        if(result) {
            broadcastRefreshBadges();
        }

        return result;

    }

    // Add Total Download Media Count

    public static boolean addNewDownloadMediaCount(int numberOfFiles) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(DivXMobileApp.getContext());
        SharedPreferences.Editor prefEditor = prefs.edit();
        // Follows the same accumulate-then-broadcast pattern as the video and photo counters,
        // under its own key.
        prefEditor.putInt("download_media_count", prefs.getInt("download_media_count",0) + numberOfFiles);
        boolean result = prefEditor.commit();

        if(result) {
            broadcastRefreshBadges();
        }

        return result;
    }

    // Get Total Download Media Count

    public static int getDownloadedMediaCount() {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(DivXMobileApp.getContext());

        return prefs.getInt("download_media_count",0);
    }

    // Clear Total Download Media Count

    public static boolean clearDownloadMediaCount() {

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(DivXMobileApp.getContext());
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putInt("download_media_count", 0);
        boolean result = prefEditor.commit();

        if(result) {
            broadcastRefreshBadges();
        }

        return result;
    }

    public static boolean clearNewPhotoCount() {

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(DivXMobileApp.getContext());
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putInt("new_photo_count", 0);
        boolean result = prefEditor.commit();

        if(result) {
            broadcastRefreshBadges();
        }

        return result;
    }

    /**
     * Builds an intent carrying the shared broadcast action, the badges category and a true
     * refresh extra, so receivers filtering on that category know to reload the badge counts.
     */
    private static void broadcastRefreshBadges() {
        Intent intent = new Intent();
        intent.setAction(LocalBroadcaster.ACTION_BROADCAST);
        intent.addCategory(LocalBroadcaster.CATEGORY_BADGES);
        intent.putExtra(LocalBroadcaster.EXTRA_REFRESH_BADGES, true);
        LocalBroadcaster.getInstance().sendBroadcast(intent);
    }

    public static boolean setSplashPageUpdated(boolean updated) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(DivXMobileApp.getContext());

        SharedPreferences.Editor prefEditor = prefs.edit();
        // putBoolean returns the same editor, so the write and the commit chain into one
        // expression.
        return prefEditor.putBoolean("splash_page_updated", updated).commit();
    }

    public static boolean isSplashPageUpdated() {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(DivXMobileApp.getContext());

        // Stays false until setSplashPageUpdated(true) has been committed.
        return prefs.getBoolean("splash_page_updated", false);
    }
}
