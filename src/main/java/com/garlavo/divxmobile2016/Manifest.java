package com.garlavo.divxmobile2016;

/**
 * Allows access to Manifest strings
 */

public final class Manifest {
    public static final class permission {
        /**
         * Permission name scoped to this app's package.
         */
        public static final String C2D_MESSAGE = "com.garlavo.divxmobile2016.permission.C2D_MESSAGE";
    }
}
