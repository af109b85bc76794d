// Stand-in for Google Mobile Ads (Play services): the one banner size the app asks for.
package com.google.android.gms.ads;

public final class AdSize {
    /**
     * Unlike the library's AdSize, this one has no width or height.
     */
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
