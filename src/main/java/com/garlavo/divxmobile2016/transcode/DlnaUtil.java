/*
 * Turns a video's title, mime type, url, resolution and duration into a DIDL-Lite XML string with
 * jUPnP's model classes and DIDLParser.
 */
package com.garlavo.divxmobile2016.transcode;

import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.item.VideoItem;

/**
 * DLNA helpers for the media server transcode request.
 */
public class DlnaUtil {

    /**
     * The DIDL-Lite item sent with CreateObject to ask a media server for transcoded copies of a
     * video: a new video item whose one resource is the source url.
     *
     * @param resolution "WxH", or null or empty when unknown
     * @param duration   "H:MM:SS.mmm", or null when unknown
     */
    public static String getDmsTranscodeMetadata(String title, String mime, String url, String resolution,
                                                 String duration) {
        // The protocol info takes the form "http-get:*:<mime>:*", for example
        // "http-get:*:video/mp4:*"; size and bitrate are left null.
        Res res = new Res(new ProtocolInfo("http-get:*:" + mime + ":*"), null, duration, null, url);
        if (resolution != null && !resolution.isEmpty()) {
            res.setResolution(resolution);
        }
        // The item gets an empty id, an empty parent id and no creator, and restricted is set
        // false.
        VideoItem item = new VideoItem("", "", title, null, res);
        item.setRestricted(false);
        DIDLContent didl = new DIDLContent();
        didl.addItem(item);
        try {
            return new DIDLParser().generate(didl);
        } catch (Exception e) {
            // A generation failure is rethrown unchecked with the url, so callers need no catch.
            throw new IllegalArgumentException("cannot describe " + url, e);
        }
    }
}
