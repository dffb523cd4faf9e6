package im.crisp.client.external;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import im.crisp.client.external.notification.CrispNotificationClient;

/**
 * Hosts the chat; started by {@link CrispNotificationClient#openChatbox} and by a tapped
 * notification, whose Crisp extras it applies.
 */
public class ChatActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyCrispIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        applyCrispIntent(intent);
    }

    private void applyCrispIntent(@NonNull Intent intent) {
        // As in openChatbox: a stored session of another website switches the library to it.
        if (CrispNotificationClient.isCrispIntent(intent)
                && !CrispNotificationClient.isCurrentSession(this, intent)
                && CrispNotificationClient.isSessionExist(this, intent)) {
            Crisp.configure(this, CrispNotificationClient.getWebsite(intent));
        }
    }
}
