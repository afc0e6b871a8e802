/*
 * Tracks reliable server messages until clients confirm them. A ReliableServerMessage is stamped
 * and stored in the static unconfirmedMessageMap under "clientId|seqNo" before it is pushed to
 * that one client. A ClientHeartbeatMessage removes the keys listed in its received array. The map
 * is shared by every adapter instance and by the single Resender thread, which is started by the
 * first initialize and re-routes old entries. Registering before sending means a push that never
 * arrives can still be resent.
 */
package com.zaldetia.messaging.adapters;

import com.zaldetia.messaging.messages.ClientHeartbeatMessage;
import com.zaldetia.messaging.messages.ReliableServerMessage;

import flex.messaging.config.ConfigMap;
import flex.messaging.messages.Message;
import flex.messaging.services.MessageService;
import flex.messaging.services.messaging.adapters.MessagingAdapter;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Messaging adapter that registers reliable server messages until the client
 * confirms their delivery (via heartbeat messages) and pushes them to the
 * addressed client. A background Resender resends unconfirmed messages.
 */
public class QoSAdapter extends MessagingAdapter
{

    @Override
    public void initialize(String id, ConfigMap properties)
    {
	super.initialize(id, properties);

	// resender is static, so only the first adapter to initialize starts the thread and later
	// instances rely on it.
	if (resender == null)
	{
	    resender = new Resender();
	    Thread resenderThread = new Thread(resender, "Resender");
	    // As a daemon thread it does not keep the JVM running at shutdown.
	    resenderThread.setDaemon(true);
	    resenderThread.start();
	}
    }

    public Object invoke(Message message)
    {
	isDebug = logger.isDebugEnabled();
	if (message instanceof ClientHeartbeatMessage)
	{
	    processDeliveryConfirmations((ClientHeartbeatMessage) message);
	}
	else if (message instanceof ReliableServerMessage)
	{
	    registerForDeliveryConfirmation((ReliableServerMessage) message);
	    // Emulated loss: when the tm header is set, about one message in five is registered but
	    // not pushed, so only the Resender can deliver it after its resend timeout.
	    if (Math.random() < .2 && message.getHeader("tm") != null)
	    {
		String seqNo = (String) message.getHeader("seqNo");
		if (isDebug)
		    logger.debug("QoS adapter emulating loss of message " + seqNo);
	    }
	    else
	    {
		sendToClient((ReliableServerMessage) message);
	    }
	}
	return null;
    }

    private void registerForDeliveryConfirmation(ReliableServerMessage message)
    {
	String clientId = (String) message.getClientId();
	String seqNo = (String) message.getHeader("seqNo");
	synchronized(unconfirmedMessageMap)
	{
	    // registeredTs is stamped on each registration, so if a resent message comes back through
	    // invoke its resend timeout counts from that latest attempt.
	    message.setHeader("registeredTs", System.currentTimeMillis());
	    // This key must match the strings clients return in ClientHeartbeatMessage.received;
	    // registering the same key again replaces the earlier entry.
	    unconfirmedMessageMap.put(clientId + '|' + seqNo, message);
	}
    }

    private void sendToClient(ReliableServerMessage message)
    {
	String seqNo = (String) message.getHeader("seqNo");
	String clientId = (String) message.getClientId();

	MessageService msgService = (MessageService) getDestination().getService();

	if (isDebug) logger.debug("QoS adapter is sending through message " + seqNo);

	// A one-element subscriber set addresses only the message's own client instead of every
	// subscriber.
	Set<String> subscriberIds = new HashSet<String>();
	subscriberIds.add(clientId);

	msgService.pushMessageToClients(subscriberIds, message, false);
    }

    private void processDeliveryConfirmations(ClientHeartbeatMessage message)
    {
	if (message.received != null && message.received.length > 0)
	{
	    if (isDebug) logger.debug("QoS adapter received delivery confirmations:");
	    synchronized(unconfirmedMessageMap)
	    {
		for (int i = 0; i < message.received.length; i++)
		{
		    if (isDebug) logger.debug("\t...and removes (CLIENTID|seqNo)" + message.received[i]);
		    // Removing a key that is unknown or already removed does nothing, so repeated
		    // confirmations are harmless.
		    unconfirmedMessageMap.remove(message.received[i]);
		}
	    }
	}
    }

    /**
     * isDebug is refreshed on each invoke.
     */
    private boolean isDebug;
    private static Resender resender = null;

    public static ConcurrentHashMap<String, ReliableServerMessage> unconfirmedMessageMap = new ConcurrentHashMap<String, ReliableServerMessage>();

    static Logger logger = Logger.getLogger(QoSAdapter.class);
}
