/*
 * Emits server heartbeats. initialize starts a daemon thread that builds a ServerHeartbeatMessage
 * with a fresh id every SERVER_HEARTBEAT milliseconds (2000 by default). It routes each one
 * through the broker to HEARTBEAT_DESTINATION, where a heartbeat adapter can push it to clients.
 */
package com.zaldetia.messaging.endpoints;

import com.zaldetia.messaging.messages.ServerHeartbeatMessage;

import flex.messaging.MessageBroker;
import flex.messaging.config.ConfigMap;
import flex.messaging.endpoints.RTMPEndpoint;
import flex.messaging.util.UUIDUtils;

import org.apache.log4j.Logger;

public class HeartbeatRTMPEndpoint extends RTMPEndpoint
{
    @Override
    public void initialize(String id, ConfigMap properties)
    {
    	super.initialize(id, properties);
    	// Each initialize creates a new sender and thread and overwrites the static field, so
    	// every initialized endpoint runs its own loop.
    	heartbeatSender = new HeartbeatSender();
    	Thread heartbeatSenderThread = new Thread(heartbeatSender, "HeartbeatSender");
    	heartbeatSenderThread.setDaemon(true);
    	heartbeatSenderThread.start();
    }

    protected static HeartbeatSender heartbeatSender = null;
    
    public class HeartbeatSender implements Runnable
    {
    	public void run() {
    		while (true)
    			try
    			{
    				// The sleep comes before the send, so the first heartbeat leaves one interval
    				// after startup.
    				Thread.sleep(SERVER_HEARTBEAT);
    				ServerHeartbeatMessage message = new ServerHeartbeatMessage();
    				message.setMessageId(UUIDUtils.createUUID(false));
    				message.setDestination(HEARTBEAT_DESTINATION);
    				MessageBroker.getMessageBroker(null).routeMessageToService(message, null);
    			}
    			catch (InterruptedException ex)
    			{
    				// An interrupt is only logged, and the loop keeps running.
    				if (logger.isInfoEnabled()) logger.info(".......in HeartbeatSender......Interrupted");
    			}
    	}
    }
    
    public static int SERVER_HEARTBEAT = 2000; // Interval of the heartbeat sender thread, in milliseconds
    public static String HEARTBEAT_DESTINATION = "heartbeat"; // Destination of the server heartbeats
    static Logger            logger    = Logger.getLogger(HeartbeatRTMPEndpoint.class);
}
