/*
 * Carries a storage service's display name, account name and connection flag as one value. All
 * three fields are final and set once by the constructor, and they are exposed only through
 * getters, so an instance never changes after it is created.
 */
package com.garlavo.divxmobile2016.storage;

public class CloudStorageConnectEvent {
    private final String displayName;
    private final String accountName;
    private final boolean isConnected;

    public CloudStorageConnectEvent(String displayName, String accountName, boolean isConnected) {
        this.displayName = displayName;
        this.accountName = accountName;
        this.isConnected = isConnected;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getAccountName() {
        return accountName;
    }

    public boolean isConnected() {
        return isConnected;
    }
}
