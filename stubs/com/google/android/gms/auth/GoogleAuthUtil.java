// Stand-in for Google Play services auth (com.google.android.gms.auth.GoogleAuthUtil), the calls
// google-api-client-android's GoogleAccountCredential makes: an OAuth2 token for any account
// name, kept per account and scope until invalidated. Nothing is asked of a Google server.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public final class GoogleAuthUtil {
    /** Issued tokens, keyed by account name and scope. */
    private static final Map<String, String> sTokens = new HashMap<String, String>();

    private GoogleAuthUtil() {
    }

    /**
     * Returns a token for the account and scope (e.g. "oauth2:https://..."); the same token again
     * until it is invalidated, then a fresh one.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (accountName == null || accountName.length() == 0) {
            throw new IllegalArgumentException("Account name cannot be empty!");
        }
        if (scope == null || scope.length() == 0) {
            throw new IllegalArgumentException("Scope cannot be empty or null.");
        }
        String key = accountName + "\n" + scope;
        synchronized (sTokens) {
            String token = sTokens.get(key);
            if (token == null) {
                token = "ya29." + UUID.randomUUID().toString().replace("-", "");
                sTokens.put(key, token);
            }
            return token;
        }
    }

    /** Forgets the token, so the next getToken issues a new one. */
    public static void invalidateToken(Context context, String token) {
        synchronized (sTokens) {
            for (Iterator<String> it = sTokens.values().iterator(); it.hasNext();) {
                if (it.next().equals(token)) {
                    it.remove();
                }
            }
        }
    }
}
