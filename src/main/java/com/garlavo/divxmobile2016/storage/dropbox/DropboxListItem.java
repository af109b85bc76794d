/*
 * Wraps one Dropbox metadata entry for the list. It tells files from folders by the metadata's
 * runtime type and exposes the entry's name and, for files, its modification time. The
 * constructor's second argument is not kept.
 */
package com.garlavo.divxmobile2016.storage.dropbox;

import android.widget.ImageView;
import android.widget.TextView;

import com.dropbox.core.v2.DbxFiles;

public class DropboxListItem {
    private final DbxFiles.Metadata mMetadata;

    public DropboxListItem(DbxFiles.Metadata metadata, Object data) {
        mMetadata = metadata;
    }

    public DbxFiles.Metadata getMetadata() {
        return mMetadata;
    }

    public boolean isFile() {
        return mMetadata instanceof DbxFiles.FileMetadata;
    }

    public boolean isDirectory() {
        return mMetadata instanceof DbxFiles.FolderMetadata;
    }

    /**
     * A file's server modification time; 0 for folders, which carry none.
     */
    public long getDateModified() {
        return isFile() ? ((DbxFiles.FileMetadata) mMetadata).serverModified.getTime() : 0;
    }

    public String getTitle() {
        return mMetadata.name;
    }

    /**
     * Holds the image, title and subtitle views of one row.
     */
    public static class ViewHolder {
        ImageView image;
        TextView title;
        TextView subtitle;
    }
}
