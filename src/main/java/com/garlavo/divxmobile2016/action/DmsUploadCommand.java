/*
 * Uploads local media resources to the chosen DMS through the supplied uploader and records an
 * uploading status for each file, keyed by the hash of its local path. The constructor selects the
 * DMS on the provider, so the provider's current device is already set when either execute asks
 * for it. Both execute methods point the uploader at that device and a fixed storage identifier.
 * They upload only if the uploader then reports its server data as set.
 */
package com.garlavo.divxmobile2016.action;

import android.content.Context;

import com.landatix.bl.provider.DmsProvider;
import com.landatix.bl.provider.DmsVideosProvider;
import com.landatix.bl.provider.DmsVideosUploader;
import com.landatix.data.Dms;
import com.landatix.data.MediaElement;
import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.divxmobile2016.common.Command;
import com.garlavo.divxmobile2016.media.Media;
import com.garlavo.divxmobile2016.media.MediaResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jupnp.model.meta.Device;

public class DmsUploadCommand implements Command<MediaResource> {

    private static final String TAG = DmsUploadCommand.class.getSimpleName();

    /**
     * Passed together with the current device as the upload target; the same value is used for
     * every upload.
     */
    private static final String DMS_VIRTUAL_STORAGE_IDENTIFIER = "101";

    protected final Context mContext;
    protected final Dms mDms;
    protected final DmsProvider mDmsProvider;
    protected final DmsVideosProvider mDmsVideosProvider;
    protected final DmsVideosUploader mDmsVideosUploader;

    public DmsUploadCommand(final Context context, final Dms dms,
                            DmsProvider dmsProvider,
                            DmsVideosProvider dmsVideosProvider,
                            DmsVideosUploader dmsVideosUploader) {
        mContext = context;
        mDms = dms;
        mDmsProvider = dmsProvider;
        mDmsVideosProvider = dmsVideosProvider;
        mDmsVideosUploader = dmsVideosUploader;

        // Runs in the constructor so that getCurrentDevice in execute returns this DMS; building
        // the command therefore changes the provider's selection.
        mDmsProvider.onDmsSelected(mDms);
    }

    /**
     * Batch variant outside the Command interface; it builds one element per resource from its
     * local path, title, duration and size, and needs non-null local urls because their hash keys
     * the status.
     */
    public boolean execute(List<MediaResource> resources) {

        ArrayList<MediaElement> elements = new ArrayList<MediaElement>();

        for (MediaResource resource : resources) {
            MediaElement element = MediaElement.createForLocalFile(resource.getLocalUrl(),
                    resource.getTitle(), resource.getDuration(), null, resource.getSize());
            elements.add(element);

            // Here the status is set for every resource before the server check, while the
            // single-item execute sets it only once the upload has been started.
            DivXMobileApp.getInstance().setFileStatus(resource.getLocalUrl().hashCode(),
                    new Media.FileOpUpload(Media.FileStatus.UPLOADING));
        }

        Device currentDevice = mDmsProvider.getCurrentDevice();

        mDmsVideosUploader.setServerData(currentDevice, DMS_VIRTUAL_STORAGE_IDENTIFIER);

        // When hasSetServerData is false nothing is uploaded, and the method still returns true.
        if (mDmsVideosUploader.hasSetServerData()) {
            mDmsVideosUploader.uploadVideos(elements);
        }

        return true;
    }

    @Override
    public boolean execute(MediaResource resource) {
        // The single-item variant needs a resource that already wraps a MediaElement and throws
        // otherwise, unlike the batch variant, which builds elements from local files.
        if (!(resource.getRawResource() instanceof MediaElement)) {
            throw new IllegalStateException("must provide a valid MediaElement");
        }

        final MediaElement mediaElement = (MediaElement)resource.getRawResource();

        Device currentDevice = mDmsProvider.getCurrentDevice();

        mDmsVideosUploader.setServerData(currentDevice, DMS_VIRTUAL_STORAGE_IDENTIFIER);

        if (mDmsVideosUploader.hasSetServerData()) {
            // A one-element list reuses the same upload call as the batch path.
            mDmsVideosUploader.uploadVideos(new ArrayList<MediaElement>(Collections.singletonList(mediaElement)));
            DivXMobileApp.getInstance().setFileStatus(mediaElement.getLocalUrl().hashCode(),
                    new Media.FileOpUpload(Media.FileStatus.UPLOADING));
        }

        return true;
    }

}
