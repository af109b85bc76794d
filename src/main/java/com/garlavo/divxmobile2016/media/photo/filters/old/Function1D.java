package com.garlavo.divxmobile2016.media.photo.filters.old;

/**
 * Interface of a 1 dimension real function.
 *
 */
public interface Function1D {
    /**
     * Evaluates the function at the given argument/location.
     *
     * @param x
     *            the argument/location
     * @return returns the evaluated value at x
     */
    float evaluate(float x);
}
