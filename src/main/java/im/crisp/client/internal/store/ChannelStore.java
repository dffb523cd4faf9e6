package im.crisp.client.internal.store;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

/**
 * Keeps the notification channel state of each website in the app's preferences, so it outlives
 * the process.
 */
public final class ChannelStore {

    private static final String PREFERENCES_NAME = "im.crisp.client.channels";

    @NonNull
    private final SharedPreferences preferences;

    private ChannelStore(@NonNull Context context) {
        preferences = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @NonNull
    public static ChannelStore getInstance(@NonNull Context context) {
        return new ChannelStore(context);
    }

    /**
     * @return the state recorded for the website; 0 when none is.
     */
    public int getChannelState(@NonNull String websiteId) {
        return preferences.getInt(websiteId, 0);
    }

    public void setChannelState(@NonNull String websiteId, int state) {
        preferences.edit().putInt(websiteId, state).apply();
    }
}
