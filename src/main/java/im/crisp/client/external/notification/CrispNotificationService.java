package im.crisp.client.external.notification;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Shows Crisp push messages and passes the push registration token to the internal Crisp library.
 */
public class CrispNotificationService extends FirebaseMessagingService {

    /**
     * Messages from other senders are left unhandled here.
     */
    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        // Only messages sent from Crisp are shown
        if (CrispNotificationClient.isCrispNotification(message)) {
            CrispNotificationClient.handleNotification(this, message);
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        // Every regenerated token goes to Crisp through the session store.
        CrispNotificationClient.sendTokenToCrisp(this, token);
    }
}
