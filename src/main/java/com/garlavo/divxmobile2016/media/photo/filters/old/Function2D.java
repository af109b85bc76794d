package com.garlavo.divxmobile2016.media.photo.filters.old;

/**
 * Interface of a 2 dimensional real function.
 *
 */
public interface Function2D {
    /**
     * Evaluates the function at the given argument/location.
     *
     * @param x
     *            the x argument/location
     * @param y
     *            the y argument/location.
     * @return returns the evaluated value at the input location.
     */
    float evaluate(float x, float y);
}
