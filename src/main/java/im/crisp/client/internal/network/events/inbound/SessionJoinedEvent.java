package im.crisp.client.internal.network.events.inbound;

import androidx.annotation.NonNull;

/**
 * Inbound event received once the chat has joined a session.
 */
public final class SessionJoinedEvent {

    @NonNull
    private final String sessionId;

    public SessionJoinedEvent(@NonNull String sessionId) {
        this.sessionId = sessionId;
    }

    @NonNull
    public String getSessionId() {
        return sessionId;
    }
}
