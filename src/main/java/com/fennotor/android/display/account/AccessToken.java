/*
 * Holds one OAuth token pair. The expiry is its only mutable part and is set after construction,
 * and isExpired compares it with the device clock.
 */
package com.fennotor.android.display.account;

/**
 * An OAuth access token with its secret and expiry time (milliseconds since the epoch). A token
 * with no expiry (0) does not expire.
 */
public class AccessToken {

    private final String token;
    private final String tokenSecret;
    private long expires;

    public AccessToken(String token, String tokenSecret) {
        this.token = token;
        this.tokenSecret = tokenSecret;
    }

    public String getToken() {
        return token;
    }

    public String getTokenSecret() {
        return tokenSecret;
    }

    public long getExpires() {
        return expires;
    }

    public void setExpires(long expires) {
        this.expires = expires;
    }

    public boolean isExpired() {
        // The check is inclusive, so at exactly the expires millisecond the token already counts
        // as expired.
        return expires != 0 && System.currentTimeMillis() >= expires;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AccessToken)) {
            return false;
        }
        AccessToken that = (AccessToken) other;
        return equal(token, that.token) && equal(tokenSecret, that.tokenSecret) && expires == that.expires;
    }

    @Override
    public int hashCode() {
        // Hashes only the token, which stays consistent with equals because equal objects have
        // equal tokens; a null token hashes to 0.
        return token == null ? 0 : token.hashCode();
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String toString() {
        // Gives the token alone, without its secret, and null when the token is null.
        return token;
    }
}
