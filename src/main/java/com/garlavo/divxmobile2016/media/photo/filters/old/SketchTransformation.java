/*
 * Builds a sketch look for Picasso by chaining GrayscaleFilter, InvertFilter and a 3x3
 * ConvolutionMatrix pass, and returns the convolved bitmap; the key is the simple class name.
 */
package com.garlavo.divxmobile2016.media.photo.filters.old;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

public class SketchTransformation implements Transformation {
    @Override
    public Bitmap transform(Bitmap source) {

        // GreyScale
        Bitmap greyscale = new GrayscaleFilter().apply(source);

        source.recycle();

        // Invert
        Bitmap invert = new InvertFilter().apply(greyscale);


        // The nine weights sum to zero (four corners of -1 plus a center of 4); Factor 1 and
        // Offset 150 go to the convolution with them.
        double[][] GaussianBlurConfig = new double[][] {
                { -1, 0, -1 },
                { 0 , 4,  0 },
                { -1, 0, -1 },
        };

        ConvolutionMatrix convMatrix = new ConvolutionMatrix(3);
        convMatrix.applyConfig(GaussianBlurConfig);
        convMatrix.Factor = 1;
        convMatrix.Offset = 150;

        return ConvolutionMatrix.computeConvolution3x3(invert,convMatrix);
    }

    @Override
    public String key() {
        return getClass().getSimpleName();
    }
}
