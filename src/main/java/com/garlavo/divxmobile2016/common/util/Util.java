/*
 * Static helpers shared across the app. They load typefaces from assets with caching, convert dp
 * to pixels, and post work to the main thread. They also turn local file paths into URLs on the
 * device's Wi-Fi address, test found media servers and cast devices, and pick free file names. The
 * rest post indicator events from any thread and format dates and cursor rows for playlists.
 */
package com.garlavo.divxmobile2016.common.util;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.webkit.URLUtil;

import com.connectsdk.device.ConnectableDevice;
import com.landatix.Config;
import com.landatix.bl.provider.DmsProvider;
import com.landatix.tools.WifiUtils;
import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.common.event.EventBus;
import com.garlavo.divxmobile2016.common.event.HideProgressIndicatorEvent;
import com.garlavo.divxmobile2016.common.event.ShowCastIndicatorEvent;
import com.garlavo.divxmobile2016.common.event.ShowProgressIndicatorEvent;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jupnp.model.meta.Device;

public final class Util {
    /**
     * Created on first request and then reused; the synchronized getter keeps two threads from
     * loading it together.
     */
    private static Typeface sFontAwesomeTypeface = null;
    /**
     * Holds at most five typefaces keyed by asset path, dropping the least recently used when a
     * sixth is loaded.
     */
    private static LruCache<String, Typeface> typefaceCache = new LruCache<>(5);

    public static synchronized Typeface getFontAwesomeTypeface(Context context) {
        if (sFontAwesomeTypeface == null) {
            String fontAwesome = context.getString(R.string.fontawesome_path);
            sFontAwesomeTypeface = Typeface.createFromAsset(
                    context.getAssets(),
                    fontAwesome);
        }

        return sFontAwesomeTypeface;
    }

    public static Typeface getCustomTypeface(Context context, String typefaceName) {
        // A miss loads the asset and stores it, so later calls with the same name skip the asset
        // read.
        Typeface typefaceToReturn = typefaceCache.get(typefaceName);
        if(typefaceToReturn == null) {
            typefaceToReturn = Typeface.createFromAsset(context.getAssets(), typefaceName);
            typefaceCache.put(typefaceName, typefaceToReturn);
        }
        return typefaceToReturn;
    }

    public static float convertDpUnitsToPixelUnits(float dpUnit) {
        float scale = Resources.getSystem().getDisplayMetrics().density;
        // The density comes from the system display metrics. Adding 0.5 makes a later int cast
        // round to nearest: at density 1.5, 5 dp gives 8.0 rather than 7.5.
        return (dpUnit * scale + 0.5f);
    }

    /**
     * Created lazily on the main looper; post always queues the runnable, so even a main-thread
     * caller runs it later, not inline.
     */
    static Handler handler = null;

    public static void runOnUiThread(Runnable runnable) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.post(runnable);
    }

    public static String generatePublicUrl(String path) {
        String url = null;
        if (path != null) {
            // Web URLs pass through unchanged, and a null path gives null.
            if (URLUtil.isHttpUrl(path) || URLUtil.isHttpsUrl(path)) {
                url = path;
            } else {
                Context context = DivXMobileApp.getContext();
                String ip = WifiUtils.wifiIpAddress(context);
                path = path.trim().replace("file://", "").replace(" ", "%20");
                url = "http://" + ip + ":" + Config.HTTP_SERVER_PORT + path;
            }
        }
        return url;
    }

    public static boolean isDivxDmsPresent() {
        DmsProvider dmsProvider = DmsProvider.getInstance();
        List<Device> devices = dmsProvider.getDivxServers();
        // True once DmsProvider reports at least one DivX server.
        return devices.size() > 0;
    }

    public static boolean isDeviceAndroidBasedSony(ConnectableDevice device) {
        // Matches a model name containing BRAVIA, or a device offering both a Chromecast and a
        // DLNA service.
        return (device.getModelName() != null && device.getModelName().contains("BRAVIA")) ||
                (device.getServiceByName("Chromecast") != null && device.getServiceByName("DLNA") != null);
    }

    //region fileUtil
    static final Pattern PATTERN = Pattern.compile("(.*?)(?:\\((\\d+)\\))?(\\.[^.]*)?");

    /**
     * Returns a filename that is unique in the given directory.
     * Spaces in a filename that does not exist yet are replaced by underscores.
     *
     * @throws IllegalArgumentException filename must not be null or empty.
     *                                  directory must not be null or empty.
     *
     * @param destPath The directory the file will be placed in.
     * @param filename String representation of a filename.
     *
     * @return A unique filename.
     */
    public static String makeUniqueFilename(String destPath, String filename) throws IllegalArgumentException {
        if(destPath == null || destPath.isEmpty()) {
            throw new IllegalArgumentException("directory must not be null or empty");
        }

        if(filename == null || filename.isEmpty()) {
            throw new IllegalArgumentException("filename must not be null or empty");
        }

        // Spaces become underscores only when the given name is still free; getName also drops any
        // directory part of filename. So "my clip.mp4" becomes "my_clip.mp4", while an existing
        // "my clip.mp4" keeps its spaces.
        if (!new File(destPath, filename).exists()) {
            filename = new File(destPath, filename).getName().replace(" ", "_");
        }

        // Checked again because the underscored name may itself already exist.
        File file = new File(destPath, filename);
        if (file.exists()) {
            // PATTERN splits the name into a lazy base, an optional number in parentheses and the
            // extension from the last dot. So "clip(2).mp4" gives base clip, count 2 and ext .mp4,
            // and "archive.tar.gz" gives base archive.tar and ext .gz.
            Matcher m = PATTERN.matcher(filename);
            if (m.matches()) {
                String pre = m.group(1);
                String countStr = m.group(2);
                String ext = m.group(3);
                if (ext == null) {
                    ext = "";
                }
                int i;
                if (countStr != null) {
                    // Counting continues from an existing number, so "clip(2).mp4" tries
                    // "clip(3).mp4" first, and a plain "clip" tries "clip(1)".
                    i = Integer.parseInt(countStr);
                } else {
                    i = 0;
                }
                // count up until a free name is found
                do {
                    i++;
                    filename = pre + "(" + i + ")" + ext;
                } while (new File(destPath, filename).exists());
            }
        }

        return filename;
    }

    //endregion

    //region EventBus wrappers
    /*
     * Wrapper for showing casting indicator across app.
     */
    public static void showCastingIndicator(final ShowCastIndicatorEvent.CastState castState) {
        // Posting through the main-thread handler means subscribers receive the event there,
        // whatever thread the caller is on.
        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EventBus.getInstance().post(
                        new ShowCastIndicatorEvent(castState)
                );
            }
        });
    }

    /*
     * Wrapper for showing progress indicator across app.
     */
    public static void showProgressIndicator(final boolean show) {
        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // One call serves both directions: true posts a show event and false posts a hide
                // event.
                if(show) {
                    EventBus.getInstance().post(
                            new ShowProgressIndicatorEvent()
                    );
                }
                else {
                    EventBus.getInstance().post(
                            new HideProgressIndicatorEvent()
                    );
                }
            }
        });
    }
    //endregion

    //region Playlist SQL utility
    public static long parseISO8601DateTimeFormat(String utcDate) {
        // The quoted Z matches only a literal trailing Z, so the text must be UTC in exactly this
        // layout. The time zone setting makes the fields read as UTC rather than local time.
        SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sourceFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date parsed = null;
        try {
            parsed = sourceFormat.parse(utcDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Failed parses return -1 instead of throwing, so callers must treat -1 as no date.
        return parsed != null ? parsed.getTime() : -1;
    }

    public static String getTimeAsString(long time, SimpleDateFormat formatter) {
        if(formatter == null) {
            // Without a formatter the time, in epoch milliseconds, is shown as a short
            // month/day/year date in the default locale.
            formatter = new SimpleDateFormat("MM/dd/yy", Locale.getDefault());
        }
        return formatter.format(new Date(time));
    }

    public static String getTitleFromCursor(Cursor playlistCursor, int position) {
        String title = "error";
        if (playlistCursor != null) {
            if (playlistCursor.moveToPosition(position)) {
                // Column 2 is read as the title. A null cursor, a position out of range or a null
                // value all give "error".
                String titleString = playlistCursor.getString(2);

                if (titleString != null) {
                    title = titleString;
                }
            }
        }
        return title;
    }

    public static String getDateAndTimeStringFromCursor(Cursor cursor, int position, SimpleDateFormat formatter) {
        if(formatter == null) {
            formatter = new SimpleDateFormat("MMM dd yyyy hh:mm a", Locale.getDefault());
        }

        String dateAndTimeString = "error";
        if (cursor != null) {
            if (cursor.moveToPosition(position)) {
                // Column 3 is read as milliseconds since epoch. Unlike getDateFromCursor, no
                // scaling is applied, and the same "error" fallback holds.
                long creationDate = cursor.getLong(3);
                dateAndTimeString = formatter.format(new Date(creationDate));
            }
        }

        return dateAndTimeString;
    }

    public static long getDateFromCursor(Cursor cursor, int position) {
        // Returns 0 for a null cursor or invalid position, the same value as a stored epoch time.
        // The lists sort by date_added, which the media store keeps in seconds.
        long time = 0;
        if(cursor != null) {
            if(cursor.moveToPosition(position)) {
                // The column is looked up by name, not by a fixed index. Multiplying by 1000
                // turns, for example, 1500000000 seconds into 1500000000000 milliseconds for Date.
                time = cursor.getLong(cursor.getColumnIndex("date_added")) * 1000;
            }
        }
        return time;
    }
    //endregion
}
