/*
 * Walks one push through the library from start to finish. It enables notifications for a website,
 * configures the library and stores a joined session, and asks for an FCM token. It then hands a
 * new token and a push to the messaging service, taps the posted notification and opens the chat
 * with the last intent the tap started. After each step it prints what the library left behind,
 * read from the notification manager, Crisp and SessionStore.
 */
package im.crisp.client.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import im.crisp.client.R;
import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.external.notification.CrispNotificationClient;
import im.crisp.client.external.notification.CrispNotificationService;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.store.SessionStore;

/**
 * Example host app, not a test: Robolectric plays Android, and this class plays the app, its user
 * and FCM around the library. Run it with the README's example command; it prints what the
 * library did.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostApp {

    /**
     * The channel, the configured website, the stored session and the push all use this id, so
     * they point at the same site.
     */
    private static final String WEBSITE_ID = "example-website";

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The app's own Firebase configuration and launch activity
        FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
                .setApplicationId("1:1:android:1").setApiKey("x").setProjectId("p").build());
        // Registered with a MAIN/LAUNCHER filter because the tapped notification's stack starts at
        // the app's launch activity, which the last printout names.
        ComponentName launcher = new ComponentName(app, "im.crisp.client.example.MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        // The channel id is a string resource formatted with the website id, so the lookup below
        // must use the same id that was passed to enable.
        CrispNotificationClient.enable(app, WEBSITE_ID, "Example Website");
        NotificationChannel channel = app.getSystemService(NotificationManager.class).getNotificationChannel(
                app.getString(R.string.crisp_sdk_notification_channel_id, WEBSITE_ID));
        System.out.println("Channel made: " + channel.getId() + " named \"" + channel.getName() + "\"");

        Crisp.configure(app, WEBSITE_ID);
        SessionStore.getInstance(app).storeSession(WEBSITE_ID, new SessionJoinedEvent("session-1"));
        // Without this grant the push below is dropped, nothing is posted, and
        // getActiveNotifications()[0] would fail.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        String[] fetched = {"(no answer)"};
        CrispNotificationClient.fetchToken(token -> fetched[0] = token);
        // Polls up to 100 times at 50 ms, about five seconds, and idles the main looper each time
        // so that a callback posted there can run; the initial text means no answer has come yet.
        for (int i = 0; i < 100 && "(no answer)".equals(fetched[0]); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Fetched token: " + fetched[0] + " (FCM can't be reached here)");

        // FCM's part: a new token, then a push for the joined session
        CrispNotificationService service = Robolectric.setupService(CrispNotificationService.class);
        service.onNewToken("example-token");
        System.out.println("Token handed to Crisp: " + Crisp.getPushToken());
        Bundle data = new Bundle();
        data.putString("sender", "crisp");
        data.putString("website_id", WEBSITE_ID);
        data.putString("session_id", "session-1");
        data.putString("title", "Jane from Example Website");
        data.putString("body", "Hello! How can we help?");
        // The push names the configured website and the stored session id, which is the case in
        // which a notification is posted.
        service.onMessageReceived(new RemoteMessage(data));
        Notification notification = app.getSystemService(NotificationManager.class)
                .getActiveNotifications()[0].getNotification();
        System.out.println("Notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                + ": " + notification.extras.getString(Notification.EXTRA_TEXT));

        // The user taps it: Android starts the stack that the notification holds
        notification.contentIntent.send();
        Intent[] started = shadowOf(notification.contentIntent).getSavedIntents();
        // The last saved intent is the chat; the first is the launch activity registered above.
        Intent chat = started[started.length - 1];
        // setup runs onCreate, which applies the intent; its session is already the current one,
        // so configure is not called and the website printed next is unchanged.
        Robolectric.buildActivity(ChatActivity.class, chat).setup();
        System.out.println("Activities started: " + started[0].getComponent().getShortClassName()
                + ", then " + chat.getComponent().getShortClassName());
        System.out.println("Configured website: " + SessionStore.getInstance(app).getWebsiteId());
    }
}
