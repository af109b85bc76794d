package com.garlavo.divxmobile2016;

/**
 * Build values the code compares with. Written once, in place of the one a Gradle build generates;
 * this build ships the "prod" flavour.
 */
public final class BuildConfig {
    public static final String FLAVOR = "prod";
}
