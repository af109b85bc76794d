/*
 * Holds the landmark positions of one detected Face for stickers anchored to the face. setFace
 * copies each recognised landmark position into its own field and the getters return them
 * unchanged, so subclasses call setFace first and then read positions to place themselves.
 */
package com.garlavo.divxmobile2016.media.photo.stickers;

import android.content.Context;
import android.graphics.PointF;

import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.Landmark;

import java.util.List;

public class FaceStickerView extends StickerView {
    private PointF mEyeL;

    private PointF mEyeR;

    private PointF mCheekL;

    private PointF mCheekR;

    private PointF mNoseBase;

    private PointF mMouthL;

    private PointF mMouthR;

    private PointF mMouthB;

    public FaceStickerView(Context context) {
        super(context);
    }

    /**
     * A null face changes nothing. Landmark types outside the eight handled are ignored, a type
     * listed twice keeps the last position, and a type missing from this face leaves the field as
     * it was, null until some face supplied it, so getters can return null or a value from an
     * earlier face.
     */
    public void setFace(Face faceData) {
        if (faceData != null) {
            PointF position = new PointF();
            List<Landmark> landmarks = faceData.getLandmarks();
            for (Landmark landmark : landmarks) {
                switch (landmark.getType()) {
                    case Landmark.BOTTOM_MOUTH:
                        mMouthB = landmark.getPosition();
                        break;
                    case Landmark.LEFT_CHEEK:
                        mCheekL = landmark.getPosition();
                        break;
                    case Landmark.LEFT_EYE:
                        mEyeL = landmark.getPosition();
                        break;
                    case Landmark.LEFT_MOUTH:
                        mMouthL = landmark.getPosition();
                        break;
                    case Landmark.NOSE_BASE:
                        mNoseBase = landmark.getPosition();
                        break;
                    case Landmark.RIGHT_CHEEK:
                        mCheekR = landmark.getPosition();
                        break;
                    case Landmark.RIGHT_EYE:
                        mEyeR = landmark.getPosition();
                        break;
                    case Landmark.RIGHT_MOUTH:
                        mMouthR = landmark.getPosition();
                        break;
                }
            }
        }
    }

    /**
     * Returns the stored PointF object itself, so changes made by the caller alter this sticker's
     * state.
     */
    public PointF getLeftEyePositon() {
        return mEyeL;
    }

    public PointF getRightEyePosition() {
        return mEyeR;
    }

    public PointF getLeftCheekPosition() {
        return mCheekL;
    }

    public PointF getRightCheekPosition() {
        return mCheekR;
    }

    public PointF getNoseBasePosition() {
        return mNoseBase;
    }

    public PointF getLeftMouthPosition() {
        return mMouthL;
    }

    public PointF getRightMouthPosition() {
        return mMouthR;
    }

    public PointF getMouthBottomPosition() {
        return mMouthB;
    }
}
