/*
 * Checked exception with a message; MediaElement catches it from the content-type lookup.
 */
package com.landatix.tools;

public class UnsupportedFileException extends Exception {
    public UnsupportedFileException(String detailMessage) {
        super(detailMessage);
    }
}
