package com.garlavo.divxmobile2016.storage.dropbox;

import android.widget.ImageView;
import android.widget.TextView;

import com.dropbox.core.v2.DbxFiles;

public class DropboxListItem {
    private final DbxFiles.Metadata mMetadata;

    /**
     * data is ignored. Only the metadata is kept.
     */
    public DropboxListItem(DbxFiles.Metadata metadata, Object data) {
        mMetadata = metadata;
    }

    public DbxFiles.Metadata getMetadata() {
        return mMetadata;
    }

    /**
     * Folder and file are checked by metadata type, so an entry can be neither.
     */
    public boolean isFile() {
        return mMetadata instanceof DbxFiles.FileMetadata;
    }

    public boolean isDirectory() {
        return mMetadata instanceof DbxFiles.FolderMetadata;
    }

    /**
     * Always 0; no modification time is read from the metadata.
     */
    public long getDateModified() {
        return 0;
    }

    public String getTitle() {
        return mMetadata.name;
    }

    public static class ViewHolder {
        ImageView image;
        TextView title;
        TextView subtitle;
    }
}
