// Stand-in for Google Play services sign-in, as google-api-client-android's GoogleAccountCredential
// calls it: gives an access token for the chosen account and scope, minted here and kept until it
// is invalidated. No Google server is asked, so the token is only good for a stand-in server.
package com.google.android.gms.auth;

import android.content.Context;
import android.util.Log;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public final class GoogleAuthUtil {
    private static final String TAG = GoogleAuthUtil.class.getSimpleName();

    private static final SecureRandom sRandom = new SecureRandom();
    // "account\nscope" -> token
    private static final Map<String, String> sTokens = new HashMap<>();

    private GoogleAuthUtil() {
    }

    /**
     * Both methods ignore the context, which the library uses to reach the device's accounts.
     */
    public static synchronized String getToken(Context context, String accountName, String scope)
            throws GoogleAuthException {
        if (accountName == null || accountName.isEmpty()) {
            throw new GoogleAuthException("BadUsername");
        }
        String key = accountName + "\n" + scope;
        String token = sTokens.get(key);
        if (token == null) {
            token = Long.toHexString(sRandom.nextLong()) + Long.toHexString(sRandom.nextLong());
            sTokens.put(key, token);
            Log.d(TAG, "getToken: new token for " + accountName + " " + scope);
        }
        return token;
    }

    public static synchronized void invalidateToken(Context context, String token) {
        sTokens.values().remove(token);
    }
}
