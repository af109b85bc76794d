/*
 * Holds one media entry (a local file, a media-server item or a media-server folder) and carries
 * it between Android components as a Parcelable. Static factories build it from a local path, a
 * MediaCursor row, a UPnP DIDL object or a DIDL container. The DIDL path picks a per-class helper
 * that chooses which resource supplies the URL, content type, size, duration and thumbnail, then
 * turns the object back into DIDL XML stored as metadata. writeToParcel and the Parcel constructor
 * must handle fields in the same order. Fields that no factory sets keep Java defaults.
 */
package com.landatix.data;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.landatix.tools.PlaceholderUtils;
import com.landatix.tools.UnsupportedFileException;
import com.landatix.tools.VideoMetadataUtils;
import com.garlavo.divxmobile2016.media.Media.ItemType;
import com.garlavo.divxmobile2016.media.MediaCursor;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.DIDLObject.Property;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.ImageItem;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.Movie;
import org.jupnp.support.model.item.Photo;
import org.jupnp.support.model.item.VideoItem;

public class MediaElement implements Parcelable {
    private static final String TAG = MediaElement.class.getSimpleName();
    /**
     * Parses DIDL 'date' values that carry no time zone, so they are read in the device's default
     * zone; one instance is shared by every createFromDIDL call.
     */
    private static SimpleDateFormat mDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * Android rebuilds instances from a Parcel through this creator, which delegates to the
     * private Parcel constructor.
     */
    public static final Parcelable.Creator<MediaElement> CREATOR = new Parcelable.Creator<MediaElement>() {
        public MediaElement createFromParcel(Parcel p) {
            return new MediaElement(p);
        }

        public MediaElement[] newArray(int size) {
            return new MediaElement[size];
        }
    };

    /**
     * Resource id from PlaceholderUtils, set by the two field constructors and
     * createForDmsDirectory; otherwise it stays 0.
     */
    private int randomPlaceholder;
    private String duration;
    private String publicUrl;
    private String thumbnailUrl;
    private String title;
    private String contentType;
    private String metadata;
    /**
     * Epoch milliseconds from the DIDL 'date' property; 0 when the property is absent or
     * unparsable, or when the element is not built from DIDL.
     */
    private long date;
    /**
     * Container id for DMS_CONTAINER elements; transient keeps it out of Java serialization, but
     * writeToParcel still writes it.
     */
    private transient String dmsDirectoryPath;
    private ItemType type;
    private Bitmap thumbnail;
    private String localUrl;
    private long size;

    /**
     * Used by the DIDL factories, which then fill fields through setters.
     */
    private MediaElement() {
        super();
    }

    /**
     * Remote-item constructor: localUrl, the thumbnail bitmap and size stay unset.
     */
    private MediaElement(String publicUrl, String thumbnail, String contentType, String title, String duration, ItemType type) {
        this.randomPlaceholder = PlaceholderUtils.getRandomPlaceholder();
        this.publicUrl = publicUrl;
        this.thumbnailUrl = thumbnail;
        this.title = title;
        this.duration = duration;
        this.contentType = contentType;
        this.type = type;
        this.date = 0;
    }

    /**
     * Local-file constructor: publicUrl, thumbnailUrl and metadata stay null and date stays 0.
     */
    private MediaElement(String localUrl, String title, String duration, ItemType type, Bitmap thumbnail, long size, String contentType) {
        this.randomPlaceholder = PlaceholderUtils.getRandomPlaceholder();
        this.localUrl = localUrl;
        this.title = title;
        this.duration = duration;
        this.type = type;
        this.thumbnail = thumbnail;
        this.size = size;
        this.contentType = contentType;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later value.
     */
    private MediaElement(Parcel p) {
        this.randomPlaceholder = p.readInt();
        this.duration = p.readString();
        this.publicUrl = p.readString();
        this.thumbnailUrl = p.readString();
        this.title = p.readString();
        this.contentType = p.readString();
        this.metadata = p.readString();
        this.type = (ItemType) p.readSerializable();
        this.thumbnail = p.readParcelable(Bitmap.class.getClassLoader());
        this.localUrl = p.readString();
        this.size = p.readLong();
        this.dmsDirectoryPath = p.readString();
        this.date = p.readLong();
    }

    public static MediaElement createForLocalFile(String file, String videoTitle, String duration, Bitmap thumbnail, long size) {
        String contentType;
        try {
            // Content type comes from the file extension; an unsupported extension gives an empty
            // type, and any other failure is rethrown unchecked, so no element is built.
            contentType = VideoMetadataUtils.getContentType(VideoMetadataUtils.getFileExtension(file));
        } catch (UnsupportedFileException e) {
            contentType = "";
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return new MediaElement(
                file,
                videoTitle,
                duration,
                ItemType.LOCAL_FILE,
                thumbnail,
                size,
                contentType
        );
    }

    public static MediaElement createForDmsFile(MediaCursor cursor) {
        // Copies the cursor row into a DMS_FILE element, then adds the cursor's metadata string.
        MediaElement element = new MediaElement(
                cursor.getPublicUrl(),
                cursor.getThumbUrl(null),
                cursor.getMimeType(),
                cursor.getTitle(),
                cursor.getDuration(),
                ItemType.DMS_FILE);
        element.setMetadata(cursor.getMetadata());
        return element;
    }

    private static void processPhoto(MediaElement media, Photo photo) {
        // The first resource is taken as the photo itself; if there is none, the exception is
        // caught in createFromDIDL.
        Res firstResource = photo.getFirstResource();
        media.setContentType(firstResource.getProtocolInfo().getContentFormat());
        media.setPublicUrl(firstResource.getValue());
        if (firstResource.getSize() != null) {
            media.setSize(firstResource.getSize());
        }

        // With a single resource the thumbnail comes from the albumArtURI property; otherwise the
        // first later resource with an image/ format is used, e.g. resources [image/jpeg full,
        // image/jpeg small] give the second one's URL.
        if (photo.getResources().size() == 1) {
            for (Property prop : photo.getProperties()) {
                if ("albumArtURI".equals(prop.getDescriptorName())) {
                    media.setThumbnailUrl(prop.getValue().toString());
                    break;
                }
            }
        } else {
            for (int i = 1; i < photo.getResources().size(); i++) {
                Res resource = photo.getResources().get(i);
                if (resource.getProtocolInfo().getContentFormat().startsWith("image/")) {
                    media.setThumbnailUrl(resource.getValue());
                    break;
                }
            }
        }
    }

    private static void processImageItem(MediaElement media, ImageItem imgItem) {
        // Only the first image/ resource is used; size is copied only when the server reports it,
        // otherwise it stays 0.
        for (Res res : imgItem.getResources()) {
            String contentFormat = res.getProtocolInfo().getContentFormat();

            if (contentFormat.startsWith("image/")) {
                media.setContentType(contentFormat);
                media.setPublicUrl(res.getValue());
                if (res.getSize() != null) {
                    media.setSize(res.getSize());
                }
                break;
            }
        }
    }

    private static void processMovie(MediaElement media, Movie movie) {
        // The first video/ resource supplies URL, type and duration; later ones are ignored.
        for (Res res : movie.getResources()) {
            String contentFormat = res.getProtocolInfo().getContentFormat();

            if (contentFormat.startsWith("video/")) {
                media.setContentType(contentFormat);
                media.setPublicUrl(res.getValue());
                media.setDuration(res.getDuration());
                if (res.getSize() != null) {
                    media.setSize(res.getSize());
                }
                break;
            }
        }

        // The thumbnail comes only from the albumArtURI property, never from an image resource.
        for (Property prop : movie.getProperties()) {
            if ("albumArtURI".equals(prop.getDescriptorName())) {
                media.setThumbnailUrl(prop.getValue().toString());
                break;
            }
        }
    }

    private static void processVideoItem(MediaElement media, VideoItem videoItem) {
        // There is no break, so every resource is visited: the last matching video/ resource and
        // the last image/ resource win.
        for (Res res : videoItem.getResources()) {
            String contentFormat = res.getProtocolInfo().getContentFormat();
            if (contentFormat.startsWith("video/")) {
                // Video URLs containing '?' are skipped. With two video/ resources where only the
                // second lacks '?', the second is used; if every one has '?', URL, type and
                // duration stay null.
                if (!res.getValue().contains("?")) {
                    media.setContentType(res.getProtocolInfo().getContentFormat());
                    media.setPublicUrl(res.getValue());
                    media.setDuration(res.getDuration());
                    if (res.getSize() != null) {
                        media.setSize(res.getSize());
                    }
                }
            }
            if (contentFormat.startsWith("image/")) {
                media.setThumbnailUrl(res.getValue());
            }
        }
    }

    public static MediaElement createFromDIDL(DIDLObject object) {
        MediaElement mediaElement = new MediaElement();
        mediaElement.setTitle(object.getTitle());
        mediaElement.setType(ItemType.DMS_FILE);
        // Only the first 'date' property is read; a parse failure is printed and date stays 0.
        for (Property prop : object.getProperties()) {
            if ("date".equals(prop.getDescriptorName())) {
                try {
                    mediaElement.setDate(mDateFormatter.parse(prop.getValue().toString()).getTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
        try {
            // Photo is tested before ImageItem and Movie before VideoItem because in jupnp each is
            // a subclass of the other, so the reverse order would never reach the more specific
            // handler.
            if (object instanceof Photo) {
                processPhoto(mediaElement, (Photo) object);
            } else if (object instanceof ImageItem) {
                processImageItem(mediaElement, (ImageItem) object);
            } else if (object instanceof Movie) {
                processMovie(mediaElement, (Movie) object);
            } else if (object instanceof VideoItem) {
                processVideoItem(mediaElement, (VideoItem) object);
            } else if (object.getResources().size() > 0) {
                Res firstResource = object.getFirstResource();
                mediaElement.setPublicUrl(firstResource.getValue());
                mediaElement.setContentType(firstResource.getProtocolInfo().getContentFormat());
                mediaElement.setDuration(firstResource.getDuration());
            }
        } catch (Exception e){
            Log.e(TAG, "createFromDIDL: caught exeption: " + e.getMessage());
        }

        // The object is wrapped in DIDLContent and written back out as DIDL XML for the metadata
        // field; if generation fails, metadata is an empty string.
        DIDLParser parser = new DIDLParser();
        DIDLContent didlContent = new DIDLContent();
        didlContent.addItem((Item) object);
        String metadata = "";
        try {
            metadata = parser.generate(didlContent, true);
        } catch (Exception e) {
            Log.w(TAG, "Metadata generation failed", e);
        }
        mediaElement.setMetadata(metadata);
        return mediaElement;
    }

    /**
     * Folders carry the container id as their path and an empty duration; no URL, content type or
     * metadata is set.
     */
    public static MediaElement createForDmsDirectory(Container container) {
        MediaElement mediaElement = new MediaElement();
        mediaElement.setRandomPlaceholder(PlaceholderUtils.getRandomPlaceholder());
        mediaElement.setTitle(container.getTitle());
        mediaElement.setDmsDirectoryPath(container.getId());
        mediaElement.setDuration("");
        mediaElement.setType(ItemType.DMS_CONTAINER);
        return mediaElement;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This field order is the wire format that the Parcel constructor reads back.
        dest.writeInt(randomPlaceholder);
        dest.writeString(duration);
        dest.writeString(publicUrl);
        dest.writeString(thumbnailUrl);
        dest.writeString(title);
        dest.writeString(contentType);
        dest.writeString(metadata);
        dest.writeSerializable(type);
        // A null thumbnail is written as null and read back as null.
        dest.writeParcelable(thumbnail, 0);
        dest.writeString(localUrl);
        dest.writeLong(size);
        dest.writeString(dmsDirectoryPath);
        dest.writeLong(date);
    }

    public String getFileName() {
        String fileName;
        // For local files the name is the last '/'-separated segment, e.g. "dir/clip.mp4" gives
        // "clip.mp4"; a path without '/' is returned whole, and remote items fall back to the
        // title.
        if (localUrl != null) {
            String[] splittedFilePath = localUrl.split("/");
            fileName = splittedFilePath[splittedFilePath.length - 1];
        } else {
            fileName = title;
        }
        return fileName;
    }

    public int getRandomPlaceholder() {
        return randomPlaceholder;
    }

    public void setRandomPlaceholder(int randomPlaceholder) {
        this.randomPlaceholder = randomPlaceholder;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getPublicUrl() {
        return publicUrl;
    }

    public void setPublicUrl(String publicUrl) {
        this.publicUrl = publicUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public ItemType getType() {
        return type;
    }

    public void setType(ItemType type) {
        this.type = type;
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localFileUrl) {
        this.localUrl = localFileUrl;
    }

    public String getDmsDirectoryPath() {
        return dmsDirectoryPath;
    }

    public void setDmsDirectoryPath(String dmsDirectoryPath) {
        this.dmsDirectoryPath = dmsDirectoryPath;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    @Override
    public String toString() {
        // Leaves out metadata, size, date, dmsDirectoryPath and the placeholder id.
        return "MediaElement{" +
                "duration='" + duration + '\'' +
                ", publicUrl='" + publicUrl + '\'' +
                ", thumbnailUrl='" + thumbnailUrl + '\'' +
                ", title='" + title + '\'' +
                ", contentType='" + contentType + '\'' +
                ", type=" + type +
                ", thumbnail=" + thumbnail +
                ", localUrl='" + localUrl + '\'' +
                '}';
    }
}
