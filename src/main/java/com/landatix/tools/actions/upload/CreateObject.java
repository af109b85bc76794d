/*
 * Builds a ContentDirectory CreateObject invocation from a container id and a file name, and
 * describes the new item as DIDL-Lite whose class follows the MIME type guessed from the name.
 * When the server answers, success reads the ObjectID output and parses the Result DIDL to find
 * the first resource's importUri, then calls onObjectCreated; failure only logs. Subclasses
 * receive the result through onObjectCreated and go on from there to the import step.
 */
package com.landatix.tools.actions.upload;

import android.util.Log;

import java.net.URI;
import java.net.URLConnection;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.item.ImageItem;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.VideoItem;

/**
 * ContentDirectory CreateObject: asks the media server to create an item for a file in the given
 * container. On success the server's new object id and the importUri of the created item's
 * resource (where ImportResource must deliver the file) are handed to onObjectCreated.
 */
public abstract class CreateObject extends ActionCallback {

    private static final String TAG = CreateObject.class.getSimpleName();

    public CreateObject(Service cds, String containerId, String fileName) {
        super(new ActionInvocation(cds.getAction("CreateObject")));
        getActionInvocation().setInput("ContainerID", containerId);
        getActionInvocation().setInput("Elements", createElements(containerId, fileName));
    }

    /**
     * @param createdObjectID The id the server gave the new item
     * @param destinationPath The importUri of the new item's resource
     */
    public abstract void onObjectCreated(String createdObjectID, String destinationPath);

    @Override
    public void success(ActionInvocation invocation) {
        // ObjectID is read before the parsing, so the id still reaches onObjectCreated when Result
        // cannot be parsed.
        String objectId = invocation.getOutput("ObjectID").getValue().toString();
        String destinationPath = null;
        try {
            DIDLContent didl = new DIDLParser().parse(invocation.getOutput("Result").getValue().toString());
            // Only the first item and its first resource are read; an item without a resource
            // gives a null destinationPath.
            Res res = didl.getItems().get(0).getFirstResource();
            URI importUri = res == null ? null : res.getImportUri();
            destinationPath = importUri == null ? null : importUri.toString();
        } catch (Exception e) {
            // Any parse failure, including an empty item list at get(0), leaves destinationPath
            // null, and the subclass is still called.
            Log.e(TAG, "success: cannot read the created item: ", e);
        }
        onObjectCreated(objectId, destinationPath);
    }

    @Override
    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
        // onObjectCreated is not called on failure, so subclasses hear nothing of it.
        Log.e(TAG, "failure() called with: operation = [" + operation + "], defaultMsg = [" + defaultMsg + "]");
    }

    /**
     * The DIDL-Lite item to create: a new object (empty id) titled after the file, of the class
     * its MIME type suggests.
     */
    private static String createElements(String containerId, String fileName) {
        // For example, photo.jpg guesses image/jpeg and becomes an ImageItem; a name with no known
        // extension gives null and becomes a plain object.item.
        String mimeType = URLConnection.guessContentTypeFromName(fileName);
        Item item;
        if (mimeType != null && mimeType.startsWith("image/")) {
            item = new ImageItem("", containerId, fileName, null);
        } else if (mimeType != null && mimeType.startsWith("video/")) {
            item = new VideoItem("", containerId, fileName, null);
        } else {
            item = new Item("", containerId, fileName, null, new DIDLObject.Class("object.item"));
        }
        // Marking the item as not restricted declares it modifiable in DIDL-Lite.
        item.setRestricted(false);
        DIDLContent didl = new DIDLContent();
        didl.addItem(item);
        try {
            return new DIDLParser().generate(didl);
        } catch (Exception e) {
            // A generation failure becomes an unchecked exception that the constructor throws.
            throw new IllegalArgumentException("cannot describe " + fileName, e);
        }
    }
}
