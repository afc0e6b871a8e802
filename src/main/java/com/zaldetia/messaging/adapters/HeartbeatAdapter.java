/*
 * Handles heartbeat traffic for a destination. Server heartbeats are pushed to the destination
 * service's subscribed clients, and client heartbeats are only logged with their client id. Any
 * other message is ignored, and every path returns null.
 */
package com.zaldetia.messaging.adapters;

import com.zaldetia.messaging.messages.ClientHeartbeatMessage;
import com.zaldetia.messaging.messages.ServerHeartbeatMessage;

import flex.messaging.messages.Message;
import flex.messaging.services.MessageService;
import flex.messaging.services.messaging.adapters.MessagingAdapter;

import org.apache.log4j.Logger;

public class HeartbeatAdapter extends MessagingAdapter
{
    public Object invoke(Message message)
    {
        if (message instanceof ServerHeartbeatMessage)
        {
            MessageService msgService = (MessageService) getDestination()
                    .getService();
            // The heartbeat itself is forwarded unchanged; no copy or new id is made.
            msgService.pushMessageToClients(message, true);
        }

        else if (message instanceof ClientHeartbeatMessage)
        {
            logger.info("Client " + message.getClientId() + " heartbeat");
        }
        return null;
    }

    static Logger logger = Logger.getLogger(HeartbeatAdapter.class);

}
