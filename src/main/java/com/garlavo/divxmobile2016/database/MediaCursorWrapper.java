/*
 * Wraps a media query cursor and adds typed accessors for the current row, which subclasses
 * implement. It also keeps an extras Bundle that the loader fills with its query arguments.
 * isVideo and isPhoto decide the media kind from the row's MIME type, falling back to the content
 * hint in the extras when the MIME type is null. mediaResourceFromCursor turns the current row
 * into a VideoResource or PhotoResource, or returns null when neither kind applies.
 */
package com.garlavo.divxmobile2016.database;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.common.util.Util;
import com.garlavo.divxmobile2016.media.Media;
import com.garlavo.divxmobile2016.media.MediaResource;
import com.garlavo.divxmobile2016.media.photo.model.PhotoResource;
import com.garlavo.divxmobile2016.media.video.model.VideoResource;

import java.io.File;

public abstract class MediaCursorWrapper extends CursorWrapper
{
    private Bundle mExtras;

    public MediaCursorWrapper(Cursor cursor)
    {
        super(cursor);
    }

    /**
     * Extras live in this wrapper's own field instead of being forwarded to the wrapped cursor.
     */
    @Override
    public Bundle getExtras()
    {
        return mExtras;
    }

    @Override
    @CallSuper
    public void setExtras(Bundle extras)
    {
        this.mExtras = extras;
    }

    @Nullable
    public abstract String getTitle();
    @Nullable
    public abstract String getMimeType();
    @Nullable
    public abstract String getPublicUrl();
    @Nullable
    public abstract String getLocalUrl();
    public abstract String getThumbUrl(@NonNull ContentResolver contentResolver);
    public abstract long getSize();
    public abstract String getDuration();
    public abstract long getDateModified();
    public abstract String getItemType();
    public abstract String getMetadata();
    @Nullable
    public abstract String getParentId();
    @Nullable
    public abstract String getId();

    public boolean isContainer()
    {
        // A row is a container only when its item type string equals the name of DMS_CONTAINER. A
        // null item type gives false.
        return getItemType() != null ? Media.ItemType.DMS_CONTAINER.getName().equals(getItemType()) : false;
    }

    public boolean isVideo()
    {
        // The MIME type decides first; for example "video/mp4" starts with "video". The hint path
        // only runs for a null MIME type, and it needs the extras set beforehand, as
        // BaseMediaLoader does before its callback.
        if (getMimeType() != null)
        {
            return getMimeType().startsWith("video");
        }
        else
        {
            final MediaQuery.ContentHint hint = (MediaQuery.ContentHint)mExtras.getSerializable(BaseMediaLoader.ARG_CONTENT_HINT);
            return MediaQuery.ContentHint.VIDEO.equals(hint);
        }
    }

    public boolean isPhoto()
    {
        if (getMimeType() != null)
        {
            // The same rule as isVideo with the "image" prefix and the PHOTO hint.
            return getMimeType().startsWith("image");
        }
        else
        {
            final MediaQuery.ContentHint hint = (MediaQuery.ContentHint)mExtras.getSerializable(BaseMediaLoader.ARG_CONTENT_HINT);
            return MediaQuery.ContentHint.PHOTO.equals(hint);
        }
    }

    public static MediaResource mediaResourceFromCursor(MediaCursorWrapper cursor)
    {
        MediaResource resource = null;

        // Video is tested before photo, so a row only reaches the photo branch when it is not a
        // video.
        if (cursor.isVideo())
        {
            final VideoResource.Builder builder = new VideoResource.Builder()
                    .mimeType(cursor.getMimeType());
            // A null public URL falls back to the local path. Any value not starting with "http",
            // such as a file path, is passed through Util.generatePublicUrl.
            String publicUrl = cursor.getPublicUrl();
            if (publicUrl == null) publicUrl = cursor.getLocalUrl();
            if (!publicUrl.startsWith("http"))
            {
                publicUrl = Util.generatePublicUrl(publicUrl);
            }
            builder.publicUrl(publicUrl);

            final String localUrl = cursor.getLocalUrl();
            // A local URL is set only when it names a file that exists on disk.
            if (localUrl != null && new File(localUrl).exists())
            {
                builder.localUrl(cursor.getLocalUrl());
            }
            builder.title(cursor.getTitle()).thumbUrl(cursor.getThumbUrl(DivXMobileApp.getContext().getContentResolver()))
                    .duration(cursor.getDuration())
                    .size(cursor.getSize())
                    .lastModified(cursor.getDateModified());

            resource = builder.build();
        }
        else if (cursor.isPhoto())
        {
            final PhotoResource.Builder builder = new PhotoResource.Builder()
                    .mimeType(cursor.getMimeType());
            // Unlike the video branch, the photo branch has no fallback to the local path.
            String publicUrl = cursor.getPublicUrl();
            if (!publicUrl.startsWith("http"))
            {
                publicUrl = Util.generatePublicUrl(publicUrl);
            }
            builder.publicUrl(publicUrl);
            final String localUrl = cursor.getLocalUrl();
            // The photo local URL is set whenever it is non-null, with no existence check.
            if (localUrl != null)
            {
                builder.localUrl(cursor.getLocalUrl());
            }
            builder.title(cursor.getTitle()).thumbUrl(cursor.getThumbUrl(DivXMobileApp.getContext().getContentResolver()))
                    .size(cursor.getSize())
                    .lastModified(cursor.getDateModified());

            resource = builder.build();
        }

        // The result is null when the row is neither video nor photo, for example a container row
        // with a non-media MIME type.
        return resource;
    }
}
