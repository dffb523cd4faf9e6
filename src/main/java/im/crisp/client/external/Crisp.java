package im.crisp.client.external;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.internal.store.SessionStore;

/**
 * Entry point of the Crisp library.
 */
public final class Crisp {

    @Nullable
    private static String pushToken;

    private Crisp() {
    }

    /**
     * Configures the library for a website; chats and notifications then follow it.
     *
     * @param context the {@link android.app.Application} or {@link android.app.Activity} context.
     * @param websiteId the Crisp website.
     */
    public static void configure(@NonNull Context context, @NonNull String websiteId) {
        SessionStore.getInstance(context).setWebsiteId(websiteId);
    }

    /**
     * Keeps the push registration token for the chat to register.
     */
    public static void setPushToken(@NonNull String token) {
        pushToken = token;
    }

    /**
     * @return the push registration token handed to the library, or {@code null} before any.
     */
    @Nullable
    public static String getPushToken() {
        return pushToken;
    }
}
