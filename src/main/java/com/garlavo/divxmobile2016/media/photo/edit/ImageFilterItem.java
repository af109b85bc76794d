/*
 * Holds one filter choice: its thumbnail bitmap, its title and the ImageFilter it stands for, all
 * fixed at construction.
 */
package com.garlavo.divxmobile2016.media.photo.edit;

import android.graphics.Bitmap;

import com.garlavo.divxmobile2016.media.photo.filters.ImageFilter;

public class ImageFilterItem {

    private final Bitmap mBitmap;
    private final String mTitle;
    private final ImageFilter mImageFilter;

    public ImageFilterItem(final Bitmap bitmap,
                           final String title,
                           final ImageFilter filter) {
        super();

        mBitmap = bitmap;
        mTitle = title;
        mImageFilter = filter;

    }

    /**
     * Recycles the thumbnail. getBitmap still returns it afterwards, but it can no longer be
     * drawn. A null bitmap is allowed.
     */
    public void destroy(){
        if(mBitmap != null){
            mBitmap.recycle();
        }
    }

    public Bitmap getBitmap(){
        return mBitmap;
    }

    public String getTitle(){return mTitle;}

    public ImageFilter getImageFilter(){
        return mImageFilter;
    }

}
