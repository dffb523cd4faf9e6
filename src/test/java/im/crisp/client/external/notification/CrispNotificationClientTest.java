/*
 * Drives CrispNotificationClient and CrispNotificationService under Robolectric against a host app
 * built in setUp. In that app site-a is configured with session-a stored, site-b has session-b
 * stored but is not configured, and site-c is unknown. The tests cover channel creation, fetching
 * and handing on a token, the session questions asked of intents, openChatbox, and when a push is
 * posted or dropped. They also check the back stack that a tapped notification starts, reading
 * results from the shadowed notification manager, the started activities, Crisp and SessionStore.
 */
package im.crisp.client.external.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import androidx.core.app.TaskStackBuilder;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import im.crisp.client.R;
import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.store.SessionStore;

@RunWith(RobolectricTestRunner.class)
public class CrispNotificationClientTest {

    /**
     * Registered as the launch activity in setUp; the tap test expects it at the bottom of the
     * notification's stack.
     */
    private static final ComponentName LAUNCHER = new ComponentName("im.crisp.client", "im.crisp.client.HostActivity");

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    private final SessionStore sessionStore = SessionStore.getInstance(app);
    private CrispNotificationService service;

    @Before
    public void setUp() {
        // The host app's part: Firebase options, a launch activity, the user's grant, a session
        FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
                .setApplicationId("1:1:android:1").setApiKey("x").setProjectId("p").build());
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(LAUNCHER, launcher);
        // Granted here so that posting works by default; pushIsDroppedWhenItCannotBeShown revokes
        // it for its last case.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Crisp.configure(app, "site-a");
        sessionStore.storeSession("site-a", new SessionJoinedEvent("session-a"));
        // A stored session for a website that is not configured, used to tell a session that
        // exists from one that is current.
        sessionStore.storeSession("site-b", new SessionJoinedEvent("session-b"));
        service = Robolectric.setupService(CrispNotificationService.class);
    }

    @After
    public void tearDown() {
        // FirebaseApp.initializeApp throws if a default app already exists, so each test must
        // start without one.
        FirebaseApp.clearInstancesForTest();
    }

    /**
     * Builds the extras the tests treat as a Crisp intent: sender crisp, plus the website and the
     * session.
     */
    private static Intent crispIntent(String websiteId, String sessionId) {
        return new Intent().putExtra("sender", "crisp")
                .putExtra("website_id", websiteId).putExtra("session_id", sessionId);
    }

    private static RemoteMessage push(String sender, String websiteId, String sessionId, String body) {
        Bundle data = new Bundle();
        data.putString("sender", sender);
        data.putString("website_id", websiteId);
        data.putString("session_id", sessionId);
        data.putString("title", "Operator");
        data.putString("body", body);
        // The tests expect this sent time to come back as the notification's when.
        data.putString("google.sent_time", "1700000000000");
        return new RemoteMessage(data);
    }

    private String channelId(String websiteId) {
        return app.getString(R.string.crisp_sdk_notification_channel_id, websiteId);
    }

    /**
     * Asserts exactly one active notification, tagged with the website id and numbered 0, so each
     * site has a single slot that its next push replaces.
     */
    private Notification posted(String websiteId) {
        StatusBarNotification[] active = manager.getActiveNotifications();
        assertEquals(1, active.length);
        assertEquals(websiteId, active[0].getTag());
        assertEquals(0, active[0].getId());
        return active[0].getNotification();
    }

    /**
     * Sends the content intent and returns the intents it started, with the bottom of the stack
     * first.
     */
    private static Intent[] tap(Notification notification) throws Exception {
        notification.contentIntent.send();
        return shadowOf(notification.contentIntent).getSavedIntents();
    }

    @Test
    public void enableMakesOneChannelPerSiteOnce() {
        CrispNotificationClient.enable(app, "site-a", "Site A");

        // Enabling is expected to switch on FCM auto-init as well as make the channel.
        assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled());
        NotificationChannel channel = manager.getNotificationChannel(channelId("site-a"));
        assertEquals("Messages from Site A", channel.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertEquals("android.resource://im.crisp.client/" + R.raw.crisp_chat_message_receive,
                channel.getSound().toString());
        assertEquals(app.getColor(R.color.crisp_sdk_palette_blue), channel.getLightColor());

        // Recorded once: a later enable leaves the channel as it was
        CrispNotificationClient.enable(app, "site-a", "Renamed");
        // A second enable under another name keeps the channel's first name, while another site
        // still gets a channel of its own.
        assertEquals("Messages from Site A", manager.getNotificationChannel(channelId("site-a")).getName().toString());
        CrispNotificationClient.enable(app, "site-b", "Site B");
        assertEquals("Messages from Site B", manager.getNotificationChannel(channelId("site-b")).getName().toString());
    }

    @Test
    public void fetchTokenCallsBackWithNullOffline() throws Exception {
        // The outer slot records whether the callback ran at all: null means not yet, and a
        // one-element array holds the token it got, which may itself be null.
        String[][] result = {null};
        CrispNotificationClient.fetchToken(token -> result[0] = new String[] {token});
        // Up to 100 rounds of 50 ms, idling the main looper so that a callback posted to it runs;
        // with FCM out of reach, the expected answer is a null token.
        for (int i = 0; i < 100 && result[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, result[0].length);
        assertNull(result[0][0]);
    }

    @Test
    public void newTokenReachesCrispOnlyWhenNew() {
        service.onNewToken("token-1");
        assertEquals("token-1", Crisp.getPushToken());

        // A token set by other code stays in place when FCM repeats the token already stored, so
        // the service passes a token on only when it differs from the stored one.
        Crisp.setPushToken("handed elsewhere");
        service.onNewToken("token-1");
        assertEquals("handed elsewhere", Crisp.getPushToken());
    }

    @Test
    public void sessionQuestionsOnIntents() {
        Intent current = crispIntent("site-a", "session-a");
        assertTrue(CrispNotificationClient.isSessionExist(app, current));
        assertTrue(CrispNotificationClient.isCurrentSession(app, current));
        assertEquals("site-a", CrispNotificationClient.getWebsite(current));

        Intent stored = crispIntent("site-b", "session-b");
        assertTrue(CrispNotificationClient.isSessionExist(app, stored));
        // site-b has a stored session but is not the configured website, so its session exists
        // without being current.
        assertFalse(CrispNotificationClient.isCurrentSession(app, stored));

        // A session id other than the stored one, a website with nothing stored, and an intent
        // with no extras all answer false to both questions.
        for (Intent other : new Intent[] {crispIntent("site-a", "session-old"), crispIntent("site-c", "session-c"), new Intent()}) {
            assertFalse(CrispNotificationClient.isSessionExist(app, other));
            assertFalse(CrispNotificationClient.isCurrentSession(app, other));
        }
    }

    @Test
    public void openChatboxOpensKnownSessionsOnly() {
        // Called from the app's activity, as the method's documentation asks
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // openChatbox is expected to start ChatActivity and leave site-a as the configured
        // website.
        assertTrue(CrispNotificationClient.openChatbox(activity, crispIntent("site-a", "session-a")));
        assertEquals(ChatActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("site-a", sessionStore.getWebsiteId());

        // A stored session of another website switches the library to that website
        assertTrue(CrispNotificationClient.openChatbox(activity, crispIntent("site-b", "session-b")));
        assertEquals(ChatActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("site-b", sessionStore.getWebsiteId());

        // An unknown website and a sender other than crisp both return false, and neither starts
        // an activity.
        assertFalse(CrispNotificationClient.openChatbox(activity, crispIntent("site-c", "session-c")));
        assertFalse(CrispNotificationClient.openChatbox(activity, crispIntent("site-a", "session-a").putExtra("sender", "other")));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pushShowsOneNotificationPerSite() {
        service.onMessageReceived(push("crisp", "site-a", "session-a", "Hello"));

        Notification notification = posted("site-a");
        assertEquals(channelId("site-a"), notification.getChannelId());
        assertEquals("Operator", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TEXT));
        // Matches google.sent_time from push(), so the notification takes its time from when the
        // message was sent.
        assertEquals(1700000000000L, notification.when);
        assertEquals(R.drawable.crisp_sdk_notification_icon, notification.getSmallIcon().getResId());
        assertEquals(app.getColor(R.color.crisp_sdk_palette_blue), notification.color);

        service.onMessageReceived(push("crisp", "site-a", "session-a", "Again"));
        // The second push for site-a replaces the one notification, and its text is expected to
        // start with a bracketed ellipsis line before the newest body.
        assertEquals("[\u2026]\nAgain", posted("site-a").extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void pushIsDroppedWhenItCannotBeShown() {
        // Four pushes, each with one reason not to be shown: another sender, a website with no
        // stored session, a session id other than the stored one, and a revoked grant.
        service.onMessageReceived(push("other", "site-a", "session-a", "Not ours"));
        service.onMessageReceived(push("crisp", "site-c", "session-c", "Unknown session"));
        service.onMessageReceived(push("crisp", "site-a", "session-old", "Old session"));
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service.onMessageReceived(push("crisp", "site-a", "session-a", "No grant"));

        assertEquals(0, manager.getActiveNotifications().length);
    }

    @Test
    public void tapOpensChatOverTheLaunchActivity() throws Exception {
        service.onMessageReceived(push("crisp", "site-b", "session-b", "Hello"));
        Intent[] intents = tap(posted("site-b"));

        // The tap starts two activities: the app's launch activity, then the chat carrying the
        // push's session.
        assertEquals(2, intents.length);
        assertEquals(LAUNCHER, intents[0].getComponent());
        assertEquals(ChatActivity.class.getName(), intents[1].getComponent().getClassName());
        assertEquals("session-b", intents[1].getStringExtra("session_id"));

        // The stored session belongs to another website: the chat switches the library to it
        Robolectric.buildActivity(ChatActivity.class, intents[1]).create();
        assertEquals("site-b", sessionStore.getWebsiteId());

        // A later push of another site leaves the shown notification's tap on its own session
        Notification older = posted("site-b");
        // The older notification was fetched before this push because two sites have notifications
        // afterwards and posted() expects one; its tap must still carry session-b.
        service.onMessageReceived(push("crisp", "site-a", "session-a", "Other site"));
        assertEquals("session-b", tap(older)[1].getStringExtra("session_id"));
    }

    @Test
    public void extrasLandOnTheCallersTopIntentWithoutNewIntent() throws Exception {
        TaskStackBuilder builder = TaskStackBuilder.create(app)
                .addNextIntent(new Intent(Intent.ACTION_MAIN)).addNextIntent(new Intent(Intent.ACTION_VIEW));
        // Passes the caller's own two-intent stack instead of the default one, with the flag set
        // to false.
        CrispNotificationClient.handleNotification(app, push("crisp", "site-a", "session-a", "Hi"), builder, false);

        Intent[] intents = tap(posted("site-a"));
        assertEquals(2, intents.length);
        // Only the top intent gets the Crisp extras; the first stays as the caller built it.
        assertNull(intents[0].getExtras());
        // site-a is configured and session-a is stored, so these extras name the current session.
        assertTrue(CrispNotificationClient.isCurrentSession(app, intents[1]));
        assertTrue(CrispNotificationClient.isCrispIntent(intents[1]));
    }
}
