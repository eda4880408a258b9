// Stand-in for org.example.android.oauth.OAuthTokenStore of the mixi Graph API sample library: the
// mixi OAuth token kept in the app's SharedPreferences. Storing a token whose fields are null/0
// clears the store.
package org.example.android.oauth;

import android.content.Context;
import android.content.SharedPreferences;

public class OAuthTokenStore {

    private static final String PREFS_NAME = "mixi_oauth_token";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_EXPIRES_ON = "expires_on";

    private final SharedPreferences preferences;

    public OAuthTokenStore(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The stored token; never null, its fields are null/0 when nothing is stored. */
    public OAuthToken getToken() {
        OAuthToken token = new OAuthToken();
        token.accessToken = preferences.getString(KEY_ACCESS_TOKEN, null);
        token.refreshToken = preferences.getString(KEY_REFRESH_TOKEN, null);
        token.expiresOn = preferences.getLong(KEY_EXPIRES_ON, 0L);
        return token;
    }

    public void setToken(OAuthToken token) {
        SharedPreferences.Editor editor = preferences.edit();
        putOrRemove(editor, KEY_ACCESS_TOKEN, token.accessToken);
        putOrRemove(editor, KEY_REFRESH_TOKEN, token.refreshToken);
        if (token.expiresOn != 0L) {
            editor.putLong(KEY_EXPIRES_ON, token.expiresOn);
        } else {
            editor.remove(KEY_EXPIRES_ON);
        }
        editor.commit();
    }

    public boolean hasToken() {
        return preferences.getString(KEY_ACCESS_TOKEN, null) != null;
    }

    private static void putOrRemove(SharedPreferences.Editor editor, String key, String value) {
        if (value != null) {
            editor.putString(key, value);
        } else {
            editor.remove(key);
        }
    }
}
