/*
 * Builds and shows an info dialog for one photo or video. showMediaInfo prefers the local URL to
 * the public one, opens a MediaMetadataRetriever on it and fills each field of the inflated
 * layout. Each field falls back to the "unknown" label, or is hidden for photos, when its metadata
 * is missing. The retriever is released only after the last extraction, and the dialog is shown
 * before it is returned.
 */
package com.garlavo.divxmobile2016.media.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garlavo.divxmobile2016.R;
import com.garlavo.divxmobile2016.media.MediaResource;
import com.garlavo.divxmobile2016.media.photo.model.PhotoResource;
import com.garlavo.divxmobile2016.media.video.model.VideoResource;

import java.io.File;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MediaInfoDialog {
    private static final String TAG = MediaInfoDialog.class.getSimpleName();

    private final Activity mActivity;

    public MediaInfoDialog(Activity context) {
        mActivity = context;
    }
    /**
     * A caught exception at any step leaves that field with its placeholder or layout text instead
     * of aborting the dialog.
     */
    public AlertDialog showMediaInfo(final MediaResource media) {
        View v = LayoutInflater.from(mActivity).
                                inflate(R.layout.fragment_media_info, null);

        String url = null;

        if (media.getLocalUrl() != null) {
            url = media.getLocalUrl();
        } else {
            url = media.getPublicUrl();
        }

        // parse the metadata from the file path
        MediaMetadataRetriever metaData = new MediaMetadataRetriever();

        // a null path makes this throw an unchecked exception, which is
        // only logged here
        File file = null;
        try {
            file = new File(url);
            Uri uri = Uri.fromFile(file);
            metaData.setDataSource(mActivity, uri);
        } catch (Exception e) {
            Log.d(TAG, "showMediaInfo() " + e.getMessage());
        }

        // The button's listener is empty; the click only closes the dialog, which AlertDialog
        // buttons do by default.
        AlertDialog dialog = new AlertDialog.Builder(mActivity)
            .setTitle(R.string.dialog_title_media_info)
            .setView(v)
            .setCancelable(true)
            .setNegativeButton(R.string.button_ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialogInterface, int i) {
                }
            })
            .create();

        // Serves both as the placeholder text and as a value that the retriever's mime type is
        // compared against.
        String unknown = mActivity.getString(R.string.label_unknown);

        // title - we allow a user to change the title of the asset
        EditText title = (EditText) v.findViewById(R.id.media_info_title);
        title.setText(media.getTitle(), TextView.BufferType.EDITABLE);

        /* file name */
        TextView filename = (TextView)v.findViewById(R.id.media_info_filename);
        // file is null only when building it from a null URL threw above.
        String name = file != null ? file.getName() : mActivity.getString(R.string.label_unknown);
        filename.setText(name);

        /* file size */
        new Formatter();
        // The size comes from the resource's own value, not from the file on disk.
        String fileSize = android.text.format.Formatter.formatFileSize(mActivity, media.getSize());
        TextView fsize = (TextView)v.findViewById(R.id.media_info_filesize);
        String fsizeStr = String.format("%s%s", mActivity.getString(R.string.label_file_size_colon), fileSize);
        fsize.setText(fsizeStr);

        /* mime type */
        // falls back to the file name map when the retriever has no mime type
        String mimeType = metaData.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        // The fallback looks up the type by the file's name, so it depends only on the extension.
        if (mimeType == null || unknown.equals(mimeType)) {
            FileNameMap fileNameMap = URLConnection.getFileNameMap();
            mimeType = file != null ? fileNameMap.getContentTypeFor(file.getPath()) : null;
        }

        if (mimeType == null) {
            mimeType = unknown;
        }

        TextView mtype = (TextView)v.findViewById(R.id.media_info_mimetype);
        String mtypeStr = String.format("%s %s", mActivity.getString(R.string.label_mime_type_colon), mimeType);
        mtype.setText(mtypeStr);

        /* duration */
        TextView dur = (TextView)v.findViewById(R.id.media_info_duration);
        if (media instanceof VideoResource) {
            // The placeholder is set first, so a missing duration, which makes parseInt throw,
            // still shows "unknown".
            String durStr = String.format("%s %s", mActivity.getString(R.string.label_duration_colon), unknown);
            dur.setText(durStr);
            try {
                int durInMillis = Integer.parseInt(metaData.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                // Example: "125000" ms is formatted as "2:05".
                String formattedDuration = MediaUtil.formatTime(durInMillis);
                durStr = String.format("%s %s", mActivity.getString(R.string.label_duration_colon), formattedDuration);
                dur.setText(durStr);
            } catch (Exception e) {
                Log.d(TAG, "showMediaInfo() " + e.getMessage());
                Log.w(TAG, "**** error extracting metadata from " + media.getTitle());
            }

        } else {
            // hide duration info if we're dealing with a photo
            dur.setVisibility(View.GONE);
        }

        /* width x height */
        String width = metaData.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String height = metaData.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

        // The same variable is reused for the resolution, bitrate and other views below.
        dur = (TextView)v.findViewById(R.id.media_info_resolution);
        // Only photos get this fallback; it decodes just the image bounds, without loading pixels,
        // to fill in the dimensions.
        if ((width == null || height == null) && media instanceof PhotoResource) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds=true;
            BitmapFactory.decodeFile(url, opt);

            width = String.valueOf(opt.outWidth);
            height = String.valueOf(opt.outHeight);
        }

        // After the photo fallback both values are strings, so only non-photo media without size
        // metadata reaches the "unknown" branch.
        if (width != null && height != null) {
            String widthXheightStr = String.format("%s %sx%s",
                    mActivity.getString(R.string.label_resolution_colon), width, height);
            dur.setText(widthXheightStr);
        } else {
            String durStr = String.format("%s %s", mActivity.getString(R.string.label_resolution_colon),unknown);
            dur.setText(durStr);
        }


        /* bit rate */
        String bitrate = metaData.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        dur = (TextView)v.findViewById(R.id.media_info_bitrate);
        if (media instanceof VideoResource) {

            // The placeholder stays if the bitrate is missing, because parseFloat then throws into
            // the catch below.
            String durStr = String.format("%s %s", mActivity.getString(R.string.label_bitrate_colon), unknown);
            dur.setText(durStr);
            try {

                // Example: "12345678" becomes 12345.678, which the format below renders as
                // "12,345.678".
                float bitrateInKbps = (float) (Float.parseFloat(bitrate) / 1000.0);

                DecimalFormat kbpsFormat = new DecimalFormat("#,###.000");
                bitrate = kbpsFormat.format(bitrateInKbps);

                durStr = String.format("%s %s %s",
                        mActivity.getString(R.string.label_bitrate_colon), bitrate, mActivity.getString(R.string.label_kbps));
                dur.setText(durStr);
            } catch (Exception e) {
                Log.d(TAG, "showMediaInfo() " + e.getMessage());
            }

        } else {
            // hide bitrate info if we're dealing with a photo
            dur.setVisibility(View.GONE);
        }


        /* last modified date */
        String fmtDate;
        TextView fdate = (TextView)v.findViewById(R.id.media_info_last_modified);
        try {
            // A null file throws here and leaves the layout's default text; File.lastModified
            // returns 0 for a missing file, which shows the epoch time.
            long lastModifiedMillis = file.lastModified();
            Date dateFromMillis = new Date(lastModifiedMillis);
            // 12-hour clock with an AM/PM marker, in the default locale.
            SimpleDateFormat dt = new SimpleDateFormat("dd/MM/yy hh:mm aaa");
            String formattedDate = dt.format(dateFromMillis);
            fmtDate = String.format(mActivity.getString(R.string.label_fmt_date), formattedDate);
            fdate.setText(fmtDate);
        } catch (Exception e) {}

        try {
            metaData.release();
        } catch (java.io.IOException e) {
            // Declared since API 29; nothing is left to release here.
        }

        // The dialog is returned so the caller can dismiss it or read the edited title from its
        // view.
        dialog.show();
        return dialog;
    }

}
