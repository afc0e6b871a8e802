package com.zaldetia.messaging.messages;

import flex.messaging.messages.AsyncMessage;

/**
 * Message for reliable client use.
 */
public class ReliableClientMessage extends AsyncMessage {

    /**
     * Changing this value breaks deserialization of instances serialized with the current one.
     */
    private static final long serialVersionUID = -8104525461038317165L;

}
