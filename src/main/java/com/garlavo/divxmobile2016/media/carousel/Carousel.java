/*
 * Builds the argument Bundles that describe a carousel screen, and opens that screen. Each create
 * method fills in the fragment class to show, a loader type (CURSOR, DOWNLOADS or DMS), the query
 * parts or the server and container ids, a sort order, a starting item index and whether to cast
 * on load. transitionToCarousel then instantiates the fragment named by "arg-view-classname" with
 * that Bundle and swaps it into R.id.content_main on the back stack. It also saves the Bundle in
 * the process-wide singleton, so the no-argument overload can reopen the last carousel.
 */
package com.garlavo.divxmobile2016.media.carousel;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.database.MediaContract;
import com.garlavo.divxmobile2016.database.MediaQuery;
import com.garlavo.divxmobile2016.media.CastFragment;
import com.garlavo.divxmobile2016.media.photo.view.PhotoViewFragment;

public class Carousel {

    /**
     * Volatile, so the double-checked read in getInstance sees a fully constructed object
     * published by another thread.
     */
    private static volatile Carousel mInstance = null;
    /**
     * Bundle from the latest transitionToCarousel call that got non-null args; null until then.
     */
    private Bundle mCurrentArgs;

    private Carousel() {
        // Throws once an instance exists, so only the first creation inside getInstance can
        // succeed.
        if (mInstance != null) {
            throw new IllegalStateException("Instance is already initialized.");
        }
    }

    public static Carousel getInstance() {
        // The volatile field is read once into a local. The lock is taken only while no instance
        // exists, and the second check inside it stops two racing threads from both constructing
        // one.
        Carousel instance = mInstance;
        if (instance == null) {
            synchronized (Carousel.class) {
                instance = mInstance;
                if (instance == null) {
                    mInstance = instance = new Carousel();
                }
            }
        }
        return instance;
    }

    public Bundle getCurrentArgs() {
        return mCurrentArgs;
    }

    public void setCurrentArgs(Bundle currentArgs) {
        this.mCurrentArgs = currentArgs;
    }

    /**
     * Cast args for device videos: CastFragment over MediaQuery.Videos with the downloads folder
     * left out, starting at startingItem and casting as soon as the data loads.
     */
    public static Bundle createMyVideosCastArgs(int startingItem,
                                          boolean reverseSort,
                                          boolean sortByDate) {

        Bundle bundle = new Bundle();
        bundle.putString("arg-view-classname", CastFragment.class.getName());
        bundle.putSerializable("arg-loader-type", "CURSOR");
        bundle.putSerializable("arg-content-type", MediaQuery.ContentHint.VIDEO);
        bundle.putParcelable("arg-uri", MediaQuery.Videos.CONTENT_URI);

        // The projection is copied element by element into a CharSequence[] because it is stored
        // with putCharSequenceArray, so readers must fetch it with getCharSequenceArray.
        CharSequence[] projection = new CharSequence[MediaQuery.Videos.PROJECTION.length];
        int i = 0;
        for (String s : MediaQuery.Videos.PROJECTION) {
            projection[i++] = s;
        }
        bundle.putCharSequenceArray("arg-projection", projection);

        // The single ? is bound to the pattern built below. String.format("%%%s%%",
        // DIRECTORY_DOWNLOADS) wraps the folder name in SQL % wildcards, so a folder name D
        // becomes %D%, and every _data path containing D anywhere is excluded.
        bundle.putString("arg-selection", "_data NOT LIKE ?");

        String[] args = {String.format("%%%s%%", Environment.DIRECTORY_DOWNLOADS)};
        // A String[] is passed where CharSequence[] is expected, which Java array covariance
        // allows.
        bundle.putCharSequenceArray("arg-selection-args", args);

        String orderBy = MediaQuery.getVideosOrderBy(reverseSort, sortByDate);
        bundle.putString("arg-sort-order", orderBy);

        bundle.putInt("arg-starting-item-index", startingItem);
        bundle.putBoolean("arg-cast-on-load", true);

        return bundle;

    }

    /**
     * Carries no URI, projection or selection. The DOWNLOADS loader type alone picks the source,
     * and the sort order comes from MediaContract rather than MediaQuery.
     */
    public static Bundle createDownloadsVideosCastArgs(int startingItem,
                                                       boolean reverseSort,
                                                       boolean sortByDate) {


        Bundle bundle = new Bundle();
        bundle.putString("arg-view-classname", CastFragment.class.getName());
        bundle.putSerializable("arg-loader-type", "DOWNLOADS");
        bundle.putSerializable("arg-content-type", MediaQuery.ContentHint.VIDEO);
        bundle.putInt("arg-starting-item-index", startingItem);

        String orderBy = MediaContract.getMediaItemOrderBy(reverseSort, sortByDate);
        bundle.putString("arg-sort-order", orderBy);

        bundle.putBoolean("arg-cast-on-load", true);

        return bundle;
    }

    /**
     * Shared photo base: a MediaQuery.Photos query whose selection clause is bound to the
     * downloads-folder pattern. It sets no view class name and no cast flag, so every caller adds
     * both.
     */
    private static Bundle createPhotoArgs(int startingItem,
                                  boolean reverseSort,
                                  boolean sortByDate,
                                  String selectionClause) {
        Bundle bundle = new Bundle();
        bundle.putInt("arg-starting-item-index", startingItem);
        bundle.putSerializable("arg-loader-type", "CURSOR");
        bundle.putSerializable("arg-content-type", MediaQuery.ContentHint.PHOTO);
        bundle.putParcelable("arg-uri", MediaQuery.Photos.CONTENT_URI);

        CharSequence[] projection = new CharSequence[MediaQuery.Photos.PROJECTION.length];
        int i = 0;
        for (String s : MediaQuery.Photos.PROJECTION) {
            projection[i++] = s;
        }
        bundle.putCharSequenceArray("arg-projection", projection);

        bundle.putString("arg-selection", selectionClause);

        String[] args = {String.format("%%%s%%", Environment.DIRECTORY_DOWNLOADS)};
        bundle.putCharSequenceArray("arg-selection-args", args);

        String orderBy = MediaQuery.getPhotosOrderBy(reverseSort, sortByDate);
        bundle.putString("arg-sort-order", orderBy);

        return bundle;
    }

    /**
     * Args for browsing one container on one server, with folders included. No view class is set,
     * so this Bundle on its own fails the class-name check in transitionToCarousel.
     */
    public static Bundle createDmsDirectoryArgs(int startingItem,
                                                boolean reverseSort,
                                                boolean sortByDate,
                                                String serverId,
                                                String containerId) {

        Bundle bundle = new Bundle();
        bundle.putString("arg-server-id", serverId);
        bundle.putString("arg-container-id", containerId);
        bundle.putInt("arg-starting-item-index", startingItem);
        bundle.putSerializable("arg-loader-type", "DMS");

        String orderBy = MediaContract.DmsMediaItem.getOrderBy(reverseSort, sortByDate);
        bundle.putString("arg-sort-order", orderBy);

        bundle.putBoolean("arg-include-folders", true);

        return bundle;

    }

    public static Bundle createDmsCastArgs(int startingItem,
                                    boolean reverseSort,
                                    boolean sortByDate,
                                    String serverId,
                                    String containerId) {

        // Reuses the directory args but turns include-folders off, so only media items load.
        Bundle bundle = createDmsDirectoryArgs(startingItem, reverseSort, sortByDate, serverId, containerId);

        bundle.putString("arg-view-classname", CastFragment.class.getName());
        bundle.putBoolean("arg-include-folders", false);
        bundle.putBoolean("arg-cast-on-load", true);

        return bundle;
    }

    public static Bundle createDmsViewArgs(int startingItem,
                                    boolean reverseSort,
                                    boolean sortByDate,
                                    String serverId,
                                    String containerId) {

        // Same base as createDmsCastArgs, but shows the items in PhotoViewFragment without
        // casting.
        Bundle bundle = createDmsDirectoryArgs(startingItem, reverseSort, sortByDate, serverId, containerId);

        bundle.putString("arg-view-classname", PhotoViewFragment.class.getName());
        bundle.putBoolean("arg-include-folders", false);
        bundle.putBoolean("arg-cast-on-load", false);

        return bundle;
    }

    public static Bundle createMyPhotosViewArgs(int startingItem,
                                         boolean reverseSort,
                                         boolean sortByDate) {

        // NOT LIKE with the downloads pattern picks photos outside the downloads folder. The
        // Downloads variants use LIKE with the same pattern to pick only the photos inside it.
        Bundle bundle = createPhotoArgs(startingItem, reverseSort, sortByDate, "_data NOT LIKE ?");
        bundle.putString("arg-view-classname", PhotoViewFragment.class.getName());
        bundle.putBoolean("arg-cast-on-load", false);

        return bundle;
    }

    public static Bundle createMyPhotosCastArgs(int startingItem,
                                         boolean reverseSort,
                                         boolean sortByDate) {

        Bundle bundle = createPhotoArgs(startingItem, reverseSort, sortByDate, "_data NOT LIKE ?");
        bundle.putString("arg-view-classname", CastFragment.class.getName());
        bundle.putBoolean("arg-cast-on-load", true);

        return bundle;
    }

    public static Bundle createDownloadsPhotosViewArgs(int startingItem,
                                                boolean reverseSort,
                                                boolean sortByDate) {

        Bundle bundle = createPhotoArgs(startingItem, reverseSort, sortByDate, "_data LIKE ?");
        bundle.putString("arg-view-classname", PhotoViewFragment.class.getName());
        bundle.putBoolean("arg-cast-on-load", false);

        return bundle;
    }

    public static Bundle createDownloadsPhotosCastArgs(int startingItem,
                                                boolean reverseSort,
                                                boolean sortByDate) {

        Bundle bundle = createPhotoArgs(startingItem, reverseSort, sortByDate, "_data LIKE ?");
        bundle.putString("arg-view-classname", CastFragment.class.getName());
        bundle.putBoolean("arg-cast-on-load", true);

        return bundle;
    }

    /**
     * Reopens the last carousel. When none has been opened yet, the stored args are null and the
     * call returns -1.
     */
    public static int transitionToCarousel(Context context, FragmentManager fragmentManager) {
        return transitionToCarousel(context, fragmentManager, getInstance().getCurrentArgs());
    }

    public static int transitionToCarousel(Context context, FragmentManager fragmentManager, Bundle args) {

        // Null args are logged and return -1 without touching the saved args or the fragment
        // manager.
        if (args == null) {
            Log.d("Carousel", "transitionToCarousel: args cannot be null");
            return -1;
        }

        // Saved before the class-name check, so the Bundle is remembered even when that check
        // throws.
        getInstance().setCurrentArgs(args);

        String className = args.getString("arg-view-classname");
        if (className == null) throw new IllegalStateException("valid view class name");

        // Fragment.instantiate creates the class by name and sets args as its arguments, so the
        // fragment reads the keys set by the create methods.
        Fragment fragment = Fragment.instantiate(context,
                className, args);

        // The same fade pair is used for enter, exit, pop enter and pop exit, so going back fades
        // too. Because addToBackStack is called, commit returns this transaction's back-stack
        // entry id.
        return fragmentManager.beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                        android.R.anim.fade_in, android.R.anim.fade_out)
                .replace(R.id.content_main, fragment)
                .addToBackStack(null)
                .commit();

    }
}
