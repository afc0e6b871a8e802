package com.zaldetia.messaging.messages;

import flex.messaging.messages.AbstractMessage;

/**
 * Heartbeat message that counts back messages received and processed by a client.
 * Reliable clients send these messages to acknowledge back messages receipt
 * and processing.
 */
public class ClientHeartbeatMessage extends AbstractMessage {

    /**
     * Keep this value fixed, since changing it makes heartbeats serialized with the current value
     * fail to deserialize.
     */
    private static final long serialVersionUID = 8909045331425267785L;

    /**
     * The array of message IDs corresponding to messages processed by the reliable client.
     */
    public String[] processed;

    /**
     * The array of message IDs corresponding to messages received but not yet processed by the reliable client.
     */
    public String[] received;
}
