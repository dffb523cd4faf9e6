package im.crisp.client.internal.store;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;

/**
 * Keeps the configured website, the joined session of each website and the push token in the
 * app's preferences, so a push that arrives while the app is not running finds them.
 */
public final class SessionStore {

    private static final String PREFERENCES_NAME = "im.crisp.client.session";
    private static final String WEBSITE_ID_KEY = "website_id";
    private static final String PUSH_TOKEN_KEY = "push_token";
    private static final String SESSION_KEY_PREFIX = "session_id.";

    @NonNull
    private final SharedPreferences preferences;

    private SessionStore(@NonNull Context context) {
        preferences = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @NonNull
    public static SessionStore getInstance(@NonNull Context context) {
        return new SessionStore(context);
    }

    /**
     * Keeps the push token.
     *
     * @return {@code true} if it differs from the token kept before; {@code false} otherwise.
     */
    public boolean storePushToken(@NonNull String token) {
        if (token.equals(preferences.getString(PUSH_TOKEN_KEY, null))) {
            return false;
        }
        preferences.edit().putString(PUSH_TOKEN_KEY, token).apply();
        return true;
    }

    @Nullable
    public String getWebsiteId() {
        return preferences.getString(WEBSITE_ID_KEY, null);
    }

    public void setWebsiteId(@NonNull String websiteId) {
        preferences.edit().putString(WEBSITE_ID_KEY, websiteId).apply();
    }

    /**
     * Keeps the session joined for the website.
     */
    public void storeSession(@NonNull String websiteId, @NonNull SessionJoinedEvent event) {
        preferences.edit().putString(SESSION_KEY_PREFIX + websiteId, event.getSessionId()).apply();
    }

    @Nullable
    public SessionJoinedEvent getSession(@NonNull String websiteId) {
        String sessionId = preferences.getString(SESSION_KEY_PREFIX + websiteId, null);
        return sessionId != null ? new SessionJoinedEvent(sessionId) : null;
    }

    /**
     * @return the session of the configured website, or {@code null} when there is none.
     */
    @Nullable
    public SessionJoinedEvent getCurrentSession() {
        String websiteId = getWebsiteId();
        return websiteId != null ? getSession(websiteId) : null;
    }
}
