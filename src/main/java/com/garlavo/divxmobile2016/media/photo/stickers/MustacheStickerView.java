/*
 * Places a mustache under the nose, tilted with the face's in-plane rotation; the face must be
 * non-null and include a nose base landmark.
 */
package com.garlavo.divxmobile2016.media.photo.stickers;

import android.content.Context;
import android.graphics.Rect;

import com.google.android.gms.vision.face.Face;
import com.garlavo.divxmobile2016.media.photo.edit.MarkupUtils;

public class MustacheStickerView extends FaceStickerView {
    public MustacheStickerView(Context context) {
        super(context);
    }

    @Override
    public void setFace(Face faceData) {
        super.setFace(faceData);
        Rect mustacheBounds = MarkupUtils.getMustacheBounds(faceData);
        // Centers on the nose base: >> 1 halves the width, so a width of 121 gives nose x minus
        // 60.
        float translationX = getNoseBasePosition().x - (mustacheBounds.width() >> 1);
        float translationY = getNoseBasePosition().y;
        setTranslationX(translationX);
        setTranslationY(translationY);
        setRotation(-faceData.getEulerZ());
    }
}
