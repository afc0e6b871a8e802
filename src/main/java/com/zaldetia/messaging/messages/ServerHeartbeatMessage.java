package com.zaldetia.messaging.messages;

import flex.messaging.messages.AbstractMessage;

/**
 * Heartbeat message sent by the server to reliable clients.
 */
public class ServerHeartbeatMessage extends AbstractMessage {

    /**
     * Keep this stable, since a different value rejects instances serialized with this one.
     */
    private static final long serialVersionUID = 1570950002815636451L;
}
