package com.fennotor.android.display.http;

import android.content.SharedPreferences;

import com.fennotor.android.display.DisplayApplication;
import com.fennotor.android.display.account.AccessToken;
import com.fennotor.android.utils.Logger;

import oauth.signpost.OAuthConsumer;

/**
 * Handles all things oauth access token related.
 */
public class TokenHandler
{

    /**
     * Provide access to the internal logger.
     */
    private static final Logger logger = Logger.getInstance(TokenHandler.class);

    /**
     * The current access token.
     */
    private AccessToken accessToken = null;

    /**
     * Constructs the token handler and loads whatever we have in the shared preferences.
     */
    public TokenHandler()
    {
        accessToken = loadAccessToken();
    }

    /**
     * Update only the values for the token - pulls token value, token secret and expires values from the token object
     * returned from oauth.
     *
     * @param token       the token value
     * @param tokenSecret the token secret
     * @param expires     the expires value (as a long format) - or null if the token doesn't have an expires value.
     */
    public void updateTokenValues(String token, String tokenSecret, Long expires)
    {
        // A null expires keeps the token's default expiry. Loaded tokens always pass a value, 0
        // when none was stored.
        AccessToken newToken = new AccessToken(token, tokenSecret);
        if (expires != null)
        {
            newToken.setExpires(expires);
        }

        // accessToken is replaced before the comparison result is used, so the old value is passed
        // in explicitly.
        onTokenUpdated(accessToken, newToken);
    }

    /**
     * Called when the token is updated.  Logic determines whether we should persist the new token or not.
     */
    private void onTokenUpdated(AccessToken oldToken, AccessToken newToken)
    {
        this.accessToken = newToken;

        // Writes to preferences only when the value changed. This avoids rewriting the same token
        // each time it is loaded from disk.
        if (newToken != null && !newToken.equals(oldToken))
        {
            logger.d("Old token " + oldToken + " does not match the new token " + accessToken +
                    ".  Storing in shared prefs");
            logger.d("Saving the access token to shared preferences.");
            updatePreferenceState(PreferenceAction.STORE);
        }
        else if (accessToken == null)
        {
            logger.w("Unable to save access token because it was NULL.");
        }
    }

    /**
     * Initialize the token handler with this consumer object.
     *
     * @param consumer the target
     */
    public OAuthConsumer addCredentials(OAuthConsumer consumer)
    {
        if (this.accessToken != null && consumer != null)
        {
            consumer.setTokenWithSecret(this.accessToken.getToken(), this.accessToken.getTokenSecret());
        }
        return consumer;
    }

    /**
     * Clears the state of the token in memory and in disk.
     */
    public void clearAccessToken()
    {
        logger.d("Clearing the current access token.");
        accessToken = null;

        updatePreferenceState(PreferenceAction.CLEAR);
    }

    /**
     * Load the token from the shared preferences.
     *
     * @return the token if it exists, null otherwise.
     */
    public AccessToken loadAccessToken()
    {
        return loadAccessToken(true);
    }

    /**
     * Load the token from the shared preferences.
     *
     * @param force if true will force the token from disk
     * @return the token if it exists, null otherwise.
     */
    public AccessToken loadAccessToken(boolean force)
    {
        // force=true always rereads preferences. When no token is stored, the in-memory token is
        // left as it was, not cleared.
        if (accessToken == null || force)
        {
            SharedPreferences settings = getSharedPreferences();

            String token = settings.getString("token", null);
            String tokenSecret = settings.getString("tokenSecret", null);
            long expires = settings.getLong("tokenExpires", 0);

            // tokenSecret may still be null here when only the token key exists.
            if (token != null)
            {
                updateTokenValues(token, tokenSecret, expires);
            }
        }

        return accessToken;
    }

    // ------------------------------------------------------------------------------------------
    // Preferences support
    // ------------------------------------------------------------------------------------------

    /**
     * Handles all things related to information stored in the shared preferences.  Passing in a STORE will result in
     * the saving of currently stored values in the accessToken instance variable.  Passing in CLEAR will remove all
     * information about this users access token.
     *
     * @param action the action desired for the shared preferences state.
     */
    protected void updatePreferenceState(PreferenceAction action)
    {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        String msg = null;

        switch (action)
        {
            case STORE:
            {
                // STORE needs a non-null accessToken. onTokenUpdated calls it only after setting
                // one.
                editor.putString("token", accessToken.getToken());
                editor.putString("tokenSecret", accessToken.getTokenSecret());
                editor.putLong("tokenExpires", accessToken.getExpires());
                msg = "Access token saved successfully.";
                break;
            }
            case CLEAR:
            {
                editor.remove("token");
                editor.remove("tokenSecret");
                editor.remove("tokenExpires");
                msg = "Access token cleared successfully";
                break;
            }
        }
        // commit() writes synchronously before returning.
        editor.commit();
        logger.d(msg);
    }

    /**
     * Return the stored access token.
     *
     * @return the access token or null if we don't have one stored.
     */
    public AccessToken getAccessToken()
    {
        // Reads disk only when nothing is in memory.
        loadAccessToken(false);

        return accessToken;
    }

    /**
     * Load the state of our currentAccess token.
     *
     * @return the state of our token.
     */
    public TokenState getState()
    {
        loadAccessToken(false);

        return accessToken == null ? TokenState.NO_TOKEN : (accessToken.isExpired() ? TokenState.EXPIRED :
                TokenState.AUTHORIZED);
    }

    /**
     * Return the expiry time of this token.
     *
     * @return the expires value of the token.
     */
    public long getExpiresAt()
    {
        // Throws NullPointerException when no token is held. Unlike getState, this does not try
        // loading from disk first.
        return accessToken.getExpires();
    }

    public boolean isTokenExpired()
    {
        // Checks memory only and never loads from preferences.
        return accessToken == null || accessToken.isExpired();
    }

    /**
     * Internal method for retrieving the shared preferences object for this application.
     *
     * @return the shared preferences object.
     */
    protected SharedPreferences getSharedPreferences()
    {
        // Mode 0 is private to this app.
        return DisplayApplication.getSingleton().getApplicationContext().getSharedPreferences("prefs", 0);
    }

    /**
     * Overrides the toString method to return the token's state & value.
     *
     * @return token state string
     */
    @Override
    public String toString()
    {
        return "TokenHandler[" + accessToken + "]";
    }

    /**
     * Enumerated list of possible states for the oauth access token.
     */
    public enum TokenState
    {
        NO_TOKEN, EXPIRED, AUTHORIZED
    }

    /**
     * Enumerated list of preference actions.
     */
    private enum PreferenceAction
    {
        STORE, CLEAR
    }
}
