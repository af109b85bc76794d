/*
 * Returns one fixed mipmap resource id, which MediaElement stores as its placeholder.
 */
package com.landatix.tools;

import com.garlavo.divxmobile2016.R;

public class PlaceholderUtils {
    public static int getRandomPlaceholder() {
        return R.mipmap.image_placeholder;
    }
}
