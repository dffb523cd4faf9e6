package im.crisp.client.external.notification;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import im.crisp.client.R;
import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.internal.util.ResourceResolver;
import im.crisp.client.internal.util.PermissionChecker;
import im.crisp.client.internal.store.ChannelStore;
import im.crisp.client.internal.store.SessionStore;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.theme.ColorPalette;

import java.util.Map;
import java.util.Objects;

/**
 * Handles Crisp notifications.
 * <p>This class provides a utility for handling push notifications from Crisp. Use its
 * {@link #enable(Context, String, String)} method to enable notifications.
 */
public final class CrispNotificationClient {

    /**
     * Per-site value kept in ChannelStore; any stored state at or above it counts as "channel
     * already created", so the channel is never rebuilt once recorded.
     */
    private static final int CHANNEL_CREATED_FLAG = 1;
    private static final String TITLE_KEY = "title";
    private static final String BODY_KEY = "body";
    private static final String WEBSITE_ID_KEY = "website_id";
    private static final String SESSION_ID_KEY = "session_id";
    private static final String SENDER_KEY = "sender";
    private static final String CRISP_SENDER = "crisp";
    /**
     * Reuses the Firebase default icon and color meta-data keys, so an app that configured them
     * for FCM gets the same look for Crisp notifications.
     */
    private static final String ICON_META_DATA_KEY = "com.google.firebase.messaging.default_notification_icon";
    private static final String COLOR_META_DATA_KEY = "com.google.firebase.messaging.default_notification_color";

    /**
     * Enables notifications from Crisp.
     * <p>This method manages the notification channel and enables the automatic initialization
     * of push registration token.
     *
     * @param context the {@link Application} or {@link Activity} context.
     * @param websiteId the Crisp website to be associated with push notifications.
     * @param websiteName the Crisp website to be displayed in settings.
     */
    public static void enable(
            @NonNull Context context,
            @NonNull String websiteId,
            @NonNull String websiteName) {

        // Token auto-init is switched on before the channel is prepared, so registration can start
        // even on devices below Android O, where no channel is made.
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        ensureChannel(context, websiteId, websiteName);
    }

    private static void ensureChannel(
            @NonNull Context context,
            @NonNull String websiteId,
            @NonNull String websiteName) {

        // Notification channels exist only from Android O; older versions take sound, lights and
        // priority from the notification itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        ChannelStore channelStore = ChannelStore.getInstance(context);
        // Android keeps a channel's user-visible settings after creation, so a later change to the
        // name, sound or lights below does not reach devices that already recorded this site.
        if (channelStore.getChannelState(websiteId) >= CHANNEL_CREATED_FLAG) {
            return; // Channel is already created for the site
        }

        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // The id is built from the website id and must match the one built in handleNotification,
        // or notifications for this site are posted to a channel that does not exist.
        NotificationChannel channel = new NotificationChannel(
                context.getString(R.string.crisp_sdk_notification_channel_id, websiteId),
                context.getString(R.string.crisp_sdk_notification_channel_name, websiteName),
                NotificationManager.IMPORTANCE_HIGH);

        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        channel.setShowBadge(false);
        channel.setSound(getSoundUri(context), new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        channel.enableVibration(true);
        channel.enableLights(true);
        channel.setLightColor(getNotificationColor(context));

        manager.createNotificationChannel(channel);
        // Recorded only after createNotificationChannel returns, so a throwing call leaves the
        // site to be retried on the next enable.
        channelStore.setChannelState(websiteId, CHANNEL_CREATED_FLAG);
    }

    /**
     * Fetches the push registration token from the Firebase Cloud Messaging service.
     *
     * @param callback a callback to receive the retrieved push token.
     */
    public static void fetchToken(@NonNull TokenCallback callback) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            String token = null;
            // The callback always runs; a failed task or a null result both deliver a null token.
            if (!task.isSuccessful() || ((token = task.getResult()) == null)) {
                Log.w("Crisp", "Fetching FCM registration token failed", task.getException());
            } else {
                Log.d("Crisp", "Fetched FCM registration token");
            }
            callback.onToken(token);
        });
    }

    /**
     * Receives the push registration token from the Firebase Cloud Messaging service
     * and sends it to the internal Crisp library.
     * <p>This method is used in {@link CrispNotificationService} to handle a regenerated push
     * token.
     *
     * @param context the {@link Application} or {@link Activity} context.
     * @param token the push registration token.
     */
    public static void sendTokenToCrisp(
            @NonNull Context context,
            @NonNull String token) {

        // Crisp is told about the token only when the store reports true; on false the token is
        // not forwarded.
        if (SessionStore.getInstance(context).storePushToken(token)) {
            Crisp.setPushToken(token);
        }
    }

    /**
     * Checks whether the {@link Intent} is sent from Crisp.
     *
     * @param intent interested {@link Intent}.
     * @return {@code true} if the {@link Intent} is sent from Crisp; {@code false} otherwise.
     */
    public static boolean isCrispIntent(@NonNull Intent intent) {
        return CRISP_SENDER.equals(intent.getStringExtra(SENDER_KEY));
    }

    /**
     * Checks whether the {@link RemoteMessage} is sent from Crisp.
     *
     * @param message interested {@link RemoteMessage}.
     * @return {@code true} if the {@link RemoteMessage} is sent from Crisp; {@code false} otherwise.
     */
    public static boolean isCrispNotification(@NonNull RemoteMessage message) {
        return CRISP_SENDER.equals(message.getData().get(SENDER_KEY));
    }

    /**
     * Checks whether session identifiers from {@link Intent} match a stored Crisp session.
     *
     * @param context the {@link Application} or {@link Activity} context.
     * @param intent which contains session identifiers.
     * @return {@code true} if provided session exists; {@code false} otherwise.
     */
    public static boolean isSessionExist(
            @NonNull Context context,
            @NonNull Intent intent) {

        // Returns false when the intent has no website id.
        return matchesSession(context,
                intent.getStringExtra(WEBSITE_ID_KEY),
                intent.getStringExtra(SESSION_ID_KEY));
    }

    private static boolean matchesSession(
            @NonNull Context context,
            @Nullable String websiteId,
            @Nullable String sessionId) {

        // Without a website id no stored session can be looked up.
        if (websiteId == null) {
            return false;
        }
        SessionJoinedEvent event = SessionStore.getInstance(context).getSession(websiteId);
        String existingSessionId = event != null ? event.getSessionId() : null;

        // A null session id matches when no session is stored for the site, since both sides are
        // then null.
        return Objects.equals(sessionId, existingSessionId);
    }

    /**
     * Compares session identifiers from {@link Intent} with the current active session.
     *
     * @param context the {@link Application} or {@link Activity} context.
     * @param intent which contains session identifiers.
     * @return {@code true} if provided session is equal to the current active session;
     *         {@code false} otherwise.
     */
    public static boolean isCurrentSession(
            @NonNull Context context,
            @NonNull Intent intent) {

        String websiteId = intent.getStringExtra(WEBSITE_ID_KEY);
        String sessionId = intent.getStringExtra(SESSION_ID_KEY);
        SessionStore sessionStore = SessionStore.getInstance(context);
        String defaultWebsiteId = sessionStore.getWebsiteId();
        SessionJoinedEvent event = sessionStore.getCurrentSession();
        String defaultSessionId = event != null ? event.getSessionId() : null;

        // Both pairs are compared with Objects.equals, so an intent without extras matches when no
        // website and no current session are set.
        return Objects.equals(websiteId, defaultWebsiteId)
                && Objects.equals(sessionId, defaultSessionId);
    }

    /**
     * Returns Crisp website identifier from push {@link Intent}.
     *
     * @param intent which contains Crisp website identifier.
     * @return Crisp website identifier.
     */
    public static String getWebsite(@NonNull Intent intent) {
        return intent.getStringExtra(WEBSITE_ID_KEY);
    }

    /**
     * Generates and shows system notification.
     *
     * @param context the {@link Application} or {@link Activity} context.
     * @param message contains notification information.
     */
    public static void handleNotification(
            @NonNull Context context,
            @NonNull RemoteMessage message) {

        handleNotification(context, message, null, true);
    }

    /**
     * Generates and shows system notification.
     *
     * @param context the {@link Application} or {@link Activity} context.
     * @param message contains notification information.
     * @param newIntent optionally use to create a new activity for the latest intent;
     *                  {@code true} by default.
     */
    public static void handleNotification(
            @NonNull Context context,
            @NonNull RemoteMessage message,
            boolean newIntent) {

        handleNotification(context, message, null, newIntent);
    }

    /**
     * Generates and shows system notification.
     *
     * @param context the {@link Application} or {@link Activity} context.
     * @param message contains notification information.
     * @param builder use to specify the navigation when a user taps the notification.
     */
    public static void handleNotification(
            @NonNull Context context,
            @NonNull RemoteMessage message,
            @Nullable TaskStackBuilder builder) {

        handleNotification(context, message, builder, true);
    }

    /**
     * Generates and shows system notification.
     *
     * @param context the {@link Application} or {@link Activity} context.
     * @param message contains notification information.
     * @param builder use to specify the navigation when a user taps the notification.
     * @param newIntent optionally use to create a new activity for the latest intent.
     */
    public static void handleNotification(
            @NonNull Context context,
            @NonNull RemoteMessage message,
            @Nullable TaskStackBuilder builder,
            boolean newIntent) {

        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // Also covers the user turning off notifications for the app; nothing is built in that
        // case.
        if (!manager.areNotificationsEnabled()) {
            return;
        }
        // From API 33 posting needs the runtime POST_NOTIFICATIONS grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !PermissionChecker.getInstance().isGranted(context, Manifest.permission.POST_NOTIFICATIONS)) {
            return;
        }

        Map<String, String> data = message.getData();
        String title = data.get(TITLE_KEY);
        String body = data.get(BODY_KEY);
        String websiteId = data.get(WEBSITE_ID_KEY);
        String sessionId = data.get(SESSION_ID_KEY);
        long timestamp = message.getSentTime();

        // Also guarantees websiteId is non-null from here on, which isNotificationActive and the
        // notification tag rely on.
        if (!matchesSession(context, websiteId, sessionId)) {
            return; // Ignore notifications for unknown sessions
        }

        String channelId = context.getString(R.string.crisp_sdk_notification_channel_id, websiteId);
        @DrawableRes int icon = getNotificationIcon(context);
        int color = getNotificationColor(context);
        // Mark the text as continued when a notification for the site is already shown
        String prefix = isNotificationActive(context, websiteId) ? "[\u2026]\n" : "";
        body = prefix + body;

        // Tag is the website id and id is always 0, so each site shows at most one notification
        // and a new message replaces the previous one.
        manager.notify(
                websiteId,
                0,
                new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(icon)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setWhen(timestamp)
                        .setShowWhen(true)
                        .setAutoCancel(true)
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .setContentIntent(createContentIntent(context, builder, newIntent, websiteId, sessionId))
                        .setColor(color)
                        .setLights(color, 500, 2000)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                        .setSound(getSoundUri(context))
                        .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                        .build());
    }

    /**
     * Opens chatbox UI when the user taps a notification.
     * <p>Use this method in your Activity's {@link Activity#onNewIntent(Intent)} and/or
     * {@link Activity#onCreate(Bundle)} methods.
     *
     * @param context the {@link Application} or {@link Activity} context.
     * @param intent handles the click action.
     * @return {@code true} if session from the {@link Intent} is the current active session or
     *         a stored session and the chatbox was opened; {@code false} otherwise.
     */
    public static boolean openChatbox(
            @NonNull Context context,
            @NonNull Intent intent) {

        if (!isCrispIntent(intent)) {
            return false;
        }
        // The current session is already configured, so the chat opens directly.
        if (isCurrentSession(context, intent)) {
            context.startActivity(new Intent(context, ChatActivity.class));
            return true;
        }
        if (isSessionExist(context, intent)) {
            // A stored but inactive session needs the SDK switched to its website before the chat
            // opens.
            Crisp.configure(context, getWebsite(intent));
            context.startActivity(new Intent(context, ChatActivity.class));
            return true;
        }
        return false;
    }

    private static boolean isNotificationActive(
            @NonNull Context context,
            @NonNull String websiteId) {

        for (StatusBarNotification notification : NotificationManagerCompat.from(context).getActiveNotifications()) {
            // Matches the website id used as the tag in handleNotification.
            if (websiteId.equals(notification.getTag())) {
                return true;
            }
        }
        return false;
    }

    @DrawableRes
    private static int getNotificationIcon(@NonNull Context context) {
        Bundle bundle = getAppMetaData(context);
        return bundle != null
                ? bundle.getInt(ICON_META_DATA_KEY, R.drawable.crisp_sdk_notification_icon)
                : R.drawable.crisp_sdk_notification_icon;
    }

    private static int getNotificationColor(@NonNull Context context) {
        Bundle bundle = getAppMetaData(context);
        // A color id of 0 means the meta-data is absent.
        @ColorRes int colorId = bundle != null ? bundle.getInt(COLOR_META_DATA_KEY, 0) : 0;
        return colorId != 0
                ? context.getResources().getColor(colorId)
                : ColorPalette.PaletteColor.BLUE.getRegular(context);
    }

    @Nullable
    private static Bundle getAppMetaData(@NonNull Context context) {
        try {
            return context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) { /* Ignore */ }
        return null;
    }

    @Nullable
    private static PendingIntent createContentIntent(
            @NonNull Context context,
            @Nullable TaskStackBuilder builder,
            boolean newIntent,
            @Nullable String websiteId,
            @Nullable String sessionId) {

        // Without a caller stack the app's launch activity becomes the root, so Back from the chat
        // returns into the app.
        if (builder == null) {
            builder = createBackStack(context);
        }
        // If the app has no launch intent there is no stack, and the notification gets no content
        // intent; tapping only dismisses it.
        if (builder != null) {
            // When false, the caller's top activity receives the Crisp extras instead and must
            // pass the intent to openChatbox itself; an empty stack gets no extras.
            if (newIntent) {
                builder.addNextIntent(createChatIntent(context, websiteId, sessionId));
            } else {
                int count = builder.getIntentCount();
                if (count > 0) {
                    Intent intent = builder.editIntentAt(count - 1);
                    if (intent != null) {
                        putCrispExtras(intent, websiteId, sessionId);
                    }
                }
            }
        }
        // The request code is per website, so with FLAG_UPDATE_CURRENT only the site's own next
        // notification, which replaces this one, updates the PendingIntent's extras.
        // FLAG_IMMUTABLE is required from Android 12.
        return builder != null ? builder.getPendingIntent(Objects.hashCode(websiteId), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) : null;
    }

    @Nullable
    private static TaskStackBuilder createBackStack(@NonNull Context context) {

        TaskStackBuilder builder = TaskStackBuilder.create(context);
        Intent appLaunchIntent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());

        if (appLaunchIntent != null) {
            builder.addNextIntent(appLaunchIntent);
            return builder;
        }
        return null;
    }

    @NonNull
    private static Intent createChatIntent(
            @NonNull Context context,
            @Nullable String websiteId,
            @Nullable String sessionId) {

        Intent intent = new Intent(context, ChatActivity.class);
        // Reuses a running ChatActivity through onNewIntent instead of stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        putCrispExtras(intent, websiteId, sessionId);
        return intent;
    }

    private static void putCrispExtras(
            @NonNull Intent intent,
            @Nullable String websiteId,
            @Nullable String sessionId) {

        // The sender extra is what isCrispIntent checks; without it openChatbox ignores the
        // intent.
        intent.putExtra(SENDER_KEY, CRISP_SENDER);
        intent.putExtra(WEBSITE_ID_KEY, websiteId);
        intent.putExtra(SESSION_ID_KEY, sessionId);
    }

    private static Uri getSoundUri(@NonNull Context context) {
        return Uri.parse("android.resource://" + context.getApplicationContext().getPackageName()
                + "/" + ResourceResolver.getRawResourceId(context, "crisp_chat_message_receive"));
    }

    /**
     * Receives the FCM token, or null when fetching failed.
     */
    public interface TokenCallback {
        void onToken(@Nullable String token);
    }
}
