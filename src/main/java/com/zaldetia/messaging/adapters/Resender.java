package com.zaldetia.messaging.adapters;

import com.zaldetia.messaging.messages.ReliableServerMessage;

import flex.messaging.MessageBroker;

import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * This service is going to resend messages unconfirmed by the client if 
 * they are not confirmed
 *
 */
public class Resender implements Runnable{
	
	public static int RESENDER_THREAD_SLEEP = 500,  // How often the thread runs
					  RESEND_TIMEOUT = 3000,       // Let 3 sec for message do be confirmed by the client
					  DEAD_CLIENT_TIMEOUT = 20000; // After 20 sec since creation an unconfirmed message is dropped
	  
	// IMPORTANT NOTE: a single map in QoSAdapter of messages objects is shared among all instances of 
	// QoSAdapter so this Runnable object can work against any of them
	
	public void run() {
		ConcurrentHashMap<String, ReliableServerMessage> map = QoSAdapter.unconfirmedMessageMap;
		while (true){
			try{
				Thread.sleep(RESENDER_THREAD_SLEEP);
				synchronized (map) {
					Enumeration<String> keys = map.keys();
					while (keys.hasMoreElements()){
						String key = keys.nextElement();
						ReliableServerMessage message = map.get(key);
						String seqNo = (String) message.getHeader("seqNo");
						long nowTs = System.currentTimeMillis(),
						     createdTs = message.getTimestamp(),
						     registeredTs = (Long) message.getHeader("registeredTs"); 
						
						if (nowTs - createdTs > DEAD_CLIENT_TIMEOUT){
							if (logger.isDebugEnabled()) logger.debug("Resender thread deletes message  " + seqNo);
							map.remove(key);
						} else {
							if (nowTs - registeredTs > RESEND_TIMEOUT){
								MessageBroker mb = MessageBroker.getMessageBroker(null);
								if (logger.isDebugEnabled()) logger.debug("Resender thread resends message " + seqNo );
								try{
									mb.routeMessageToService(message, null);
								} catch (RuntimeException ex){
									logger.error("Resender thread failed to resend message " + seqNo, ex);
								}
							}
						}
					}
				}
			} catch (InterruptedException ex)
			{
				if (logger.isInfoEnabled())	logger.info("...in Resender...Interrupted");
			}
		}
	}
	protected static Resender resender = null;
	static Logger logger = Logger.getLogger(Resender.class);
}
