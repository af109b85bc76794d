/*
 * Wraps a DLNA media server found as a UPnP device. createFromDevice copies the first icon, the
 * friendly name and the UDN from the device. A stack of container ids tracks how deep the user has
 * browsed, starting at the root container. getUrl looks the device up again through DmsProvider to
 * build the server's base address.
 */
package com.landatix.data;

import android.util.Log;

import com.landatix.bl.provider.DmsProvider;
import com.landatix.util.ImageResource;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Stack;

import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.RemoteDevice;

/**
 * DLNA Media Server handle class
 */
public class Dms implements Serializable {

    private static final String TAG = Dms.class.getSimpleName();

    public static final String ROOT_CONTAINER = "0";
    private ImageResource mImageResource;
    private String mTitle;
    /**
     * Stays "unknown" until createFromDevice replaces it with the device's UDN identifier string.
     */
    private String mId = "unknown";
    /**
     * The constructor pushes ROOT_CONTAINER, and navStackPop never removes the last entry, so the
     * root stays at the bottom until navStackClear empties the stack.
     */
    private Stack<String> mNavStack = new Stack<>();

    /**
     * Constructs a Dms
     */
    private Dms() {
        navStackPush(ROOT_CONTAINER);
    }

    /**
     * Gets the unique device ID
     *
     * @return The unique device ID
     */
    public String getId() {
        return mId;
    }


    /**
     * Returns the remote url of this media server
     * @return the remote url of the server
     */
    public String getUrl () {
        // Returns null when the lookup, the RemoteDevice cast or the descriptor access throws,
        // because any exception is logged and swallowed.
        String url = null;
        try {
            // Get the device from the provider
            RemoteDevice device = (RemoteDevice) DmsProvider.getInstance().getDeviceFromDms(this);
            URL descriptorUrl = device.getIdentity().getDescriptorURL();

            url = descriptorUrl.getProtocol() + "://" + descriptorUrl.getAuthority();

        } catch (Exception e) {
            Log.e(TAG, "getUrl: caught exception: ", e);
        }
        return url;
    }

    public String navStackPush(String id) {
        return mNavStack.push(id);
    }

    public String navStackPop() {
        // With entries [0, A, B] this returns B and leaves [0, A]. With only [0] it returns null
        // and keeps the root.
        return (mNavStack.size() > 1) ? mNavStack.pop() : null;
    }
    public String navStackPeek() {
        // Returns null only on an empty stack, which after construction happens only through
        // navStackClear.
        return (mNavStack.size() > 0 ) ? mNavStack.peek() : null;
    }

    public boolean navStackIsEmpty() {
        return mNavStack.empty();
    }

    public void navStackClear() {
        mNavStack = new Stack<>();
    }

    public ImageResource getImageResource() {
        return mImageResource;
    }

    public void setImageResource(ImageResource imageResource) {
        mImageResource = imageResource;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Creates a Dms from the given device
     *
     * @param device The device to create Dms from
     * @return The created Dms
     */
    public static synchronized Dms createFromDevice(Device device) throws URISyntaxException {

        Dms dms = new Dms();


        // Get the image url
        if (device.getIcons().length > 0) {


            // Only the first icon is used. For a remote device, a relative icon URI is resolved
            // against the device's base URL, and toURI may throw URISyntaxException to the caller.
            URI uri = device.getIcons()[0].getUri();

            if (device instanceof RemoteDevice) {
                RemoteDevice remoteDevice = (RemoteDevice) device;
                uri = remoteDevice.normalizeURI(uri).toURI();
            }

            dms.setImageResource(ImageResource.Utils.createNetworkResource(uri.toString()));

        }

        // Set the server's title
        dms.setTitle(device.getDetails().getFriendlyName());
        dms.mId = device.getIdentity().getUdn().getIdentifierString();

        return dms;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Dms dms = (Dms) o;

        // Null-safe comparison of id, image and title. The navigation stack is not compared, so
        // two handles for one server at different browse depths are equal.
        if (mId != null ? !mId.equals(dms.mId) : dms.mId != null) return false;
        if (mImageResource != null ? !mImageResource.equals(dms.mImageResource) : dms.mImageResource != null)
            return false;
        return mTitle != null ? mTitle.equals(dms.mTitle) : dms.mTitle == null;

    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals with the 31 multiplier, so equal objects get
        // equal hashes.
        int result = mImageResource != null ? mImageResource.hashCode() : 0;
        result = 31 * result + (mTitle != null ? mTitle.hashCode() : 0);
        result = 31 * result + (mId != null ? mId.hashCode() : 0);
        return result;
    }
}
