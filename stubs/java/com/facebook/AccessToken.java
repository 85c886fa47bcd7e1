// Stand-in for the Facebook SDK's AccessToken: the current token, kept in the app's preferences so
// that it outlives a restart, with the permissions it grants.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AccessToken {

    /** How long a token from a login or a refresh lasts. */
    public static final long LIFETIME_MILLIS = 60L * 24 * 60 * 60 * 1000;

    private static final String PREFERENCES = "com.facebook.AccessTokenManager";
    private static final String KEY = "token";

    private static AccessToken current = null;

    private final String token;
    private final String userId;
    private final Set<String> permissions;
    private final Date expires;

    public AccessToken(String token, String userId, Collection<String> permissions, Date expires) {
        this.token = token;
        this.userId = userId;
        this.permissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
        this.expires = expires;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    /**
     * No change broadcast goes out here, so an AccessTokenTracker never hears of the new token,
     * unlike in the SDK.
     */
    public static synchronized void setCurrentAccessToken(AccessToken token) {
        current = token;
        Context context = FacebookSdk.getApplicationContext();
        if (context != null) {
            SharedPreferences.Editor editor = preferences(context).edit();
            if (token == null) {
                editor.remove(KEY);
            } else {
                editor.putString(KEY, token.toJson());
            }
            editor.apply();
        }
    }

    /** The server extends the current token's life. */
    public static void refreshCurrentAccessTokenAsync() {
        // No request is made: the token just gets a new expiry sixty days from now, whereas the
        // SDK asks the server, which may fail or change the permissions.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                AccessToken token = getCurrentAccessToken();
                if (token != null) {
                    setCurrentAccessToken(new AccessToken(token.token, token.userId,
                        token.permissions, new Date(System.currentTimeMillis() + LIFETIME_MILLIS)));
                }
            }
        });
    }

    static synchronized void loadCurrentAccessToken() {
        current = null;
        String json = preferences(FacebookSdk.getApplicationContext()).getString(KEY, null);
        if (json != null) {
            try {
                JSONObject object = new JSONObject(json);
                Set<String> permissions = new HashSet<String>();
                JSONArray array = object.getJSONArray("permissions");
                for (int i = 0; i < array.length(); i++) {
                    permissions.add(array.getString(i));
                }
                current = new AccessToken(object.getString("token"), object.getString("userId"),
                    permissions, new Date(object.getLong("expires")));
            } catch (JSONException e) {
                // An unreadable token counts as none.
            }
        }
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }

    @Override
    public String toString() {
        // The raw token is printed here, while the SDK's toString hides it unless access-token
        // logging is turned on.
        return "{AccessToken token:" + token + " user:" + userId + " permissions:" + permissions + "}";
    }

    private String toJson() {
        try {
            return new JSONObject().put("token", token).put("userId", userId)
                .put("permissions", new JSONArray(permissions)).put("expires", expires.getTime())
                .toString();
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
