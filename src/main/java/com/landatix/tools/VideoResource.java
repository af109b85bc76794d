/*
 * Describes one media file for serving: the local path to read, the HTTP path and full URL it is
 * exposed under, its MIME type and a thumbnail URL. Resolver.resolve builds all of these from a
 * file path plus the server's host address and port. The server keys its lookups on the network
 * path and on the thumbnail URL's path.
 */
package com.landatix.tools;

import android.net.Uri;
import android.webkit.URLUtil;

public class VideoResource {

    public static final String THUMBNAIL_PLACEHOLDER = "img/default.jpg";
    
    private String localUrl;

    private String networkUrl;

    private String networkPath;

    private String contentType;

    private String thumbUrl;

    public String getLocalUrl() {
        return localUrl;
    }

    public String getNetworkUrl() {
        return networkUrl;
    }

    public String getContentType() {
        return contentType;
    }

    public String getNetworkPath() {
        return networkPath;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public void setNetworkUrl(String networkUrl) {
        this.networkUrl = networkUrl;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setNetworkPath(String networkPath) {
        this.networkPath = networkPath;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }
    
    public static class Resolver {
        
        public static VideoResource resolve(String filePath, String hostAddress, int port) throws UnsupportedFileException {
            VideoResource resource = new VideoResource();
            if (URLUtil.isHttpUrl(filePath)) {
            	// If parsing fails, the original string is kept as the path.
            	try {
					Uri uri = Uri.parse(filePath);
					filePath = uri.getPath();
				} catch (Exception e) {
					// Nothing to do
				}
            }
            resource.setLocalUrl(filePath);
            resource.setNetworkPath(filePath.trim().replace("file://", "").replace(" ", ""));
            resource.setNetworkUrl("http://" + hostAddress + ":" + port + resource.getNetworkPath());
            resource.setThumbUrl(resource.getNetworkUrl().substring(0,resource.getNetworkUrl().lastIndexOf('.'))+".thumb");
            String extension = VideoMetadataUtils.getFileExtension(filePath);
            resource.setContentType(VideoMetadataUtils.getContentType(extension));
            return resource;
        }
        
    }
}
