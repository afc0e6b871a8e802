/*
 * Keeps per-session order for reliable client messages. The session holds lastServedNumber, the
 * highest seqNo passed to the base endpoint; when it is absent the value starts at -1, so seqNo 0
 * is expected first. It also holds incomingMessages, which maps each seqNo to a message that
 * arrived early. Each ReliableClientMessage is either skipped as old, serviced together with any
 * consecutive buffered run, or buffered. The client gets an acknowledgement with the updated
 * number instead of the base endpoint's response. Other messages pass straight to the base
 * endpoint.
 */
package com.zaldetia.messaging.endpoints;

import com.zaldetia.messaging.messages.ReliableClientMessage;

import flex.messaging.FlexContext;
import flex.messaging.FlexSession;
import flex.messaging.endpoints.RTMPEndpoint;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.Message;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Services reliable client messages in sequence order: out-of-order messages
 * are buffered in the session, already processed ones are ignored, and every
 * reliable message is answered with the last served sequence number.
 */
public class QoSRTMPEndpoint extends RTMPEndpoint {
    private final String INCOMING_MESSAGES = "incomingMessages";
    private final String LAST_SERVED_NUMBER = "lastServedNumber";
    private final String SEQUENCE_NUMBER = "seqNo";

    @Override
    public Message serviceMessage(Message message) {
		// Every incoming message is logged at info level, whether reliable or not.
		logger.info(message);
        // Process the messages originating from the Flex side first
		if (message instanceof ReliableClientMessage) {
			FlexSession session = FlexContext.getFlexSession();
			AcknowledgeMessage acknowledgeMessage = new AcknowledgeMessage();
            acknowledgeMessage.setClientId(message.getClientId());
            acknowledgeMessage.setCorrelationId(message.getMessageId());

            // The buffer is created on the session's first reliable message.
            if (session.getAttribute(INCOMING_MESSAGES) == null) {
                session.setAttribute(INCOMING_MESSAGES,
                        new ConcurrentHashMap<Integer, Message>());
            }

            ConcurrentHashMap<Integer, Message> incoming = (ConcurrentHashMap<Integer, Message>) session
                    .getAttribute(INCOMING_MESSAGES);

            int lastServedNumber = -1;

            boolean isDebug = logger.isDebugEnabled();

            if (session.getAttribute(LAST_SERVED_NUMBER) != null) {
                lastServedNumber = (Integer) session
                        .getAttribute(LAST_SERVED_NUMBER);
            }

            // seqNo must be an Integer header; if it is missing, unboxing throws.
            int seqNo = (Integer) message.getHeader(SEQUENCE_NUMBER);
			String duplicate = (String) message.getHeader("duplicate");

			if (duplicate != null && isDebug) {
				logger.debug("Client sent duplicate to compensate send failure "
						+ seqNo);
			}
			// Duplicates and resends of already served numbers end here and are not serviced
			// again, but they still receive an acknowledgement.
			if (seqNo <= lastServedNumber) {
                // This one was already processed
                if (isDebug) {
					logger.debug("Ignoring message " + seqNo
                            + " as already processed");
                }
            } else if (seqNo == lastServedNumber + 1) {
                if (isDebug) {
					logger.debug("Letting out incoming message " + seqNo);
                }

                // The sequence is fine. Letting it out:
                super.serviceMessage(message);
                lastServedNumber++;

				// Checking for other buffered messages
				while ((message = incoming.remove(lastServedNumber + 1)) != null) {
					// seqNo is advanced only for the log line and matches lastServedNumber here.
					seqNo++;
					if (isDebug) {
						logger.debug("Yanking message " + seqNo + " out of the buffer");
					}

					super.serviceMessage(message);
					lastServedNumber++;
				}
            } else {
                if (isDebug) {
					logger.debug("Buffering message " + seqNo
                            + " as out of order");
                }
                // Buffering an existing seqNo again replaces the stored copy.
                incoming.put(seqNo, message);
            }

            // The number is written back on every path so the next message in this session sees
            // it.
            session.setAttribute(LAST_SERVED_NUMBER, lastServedNumber);
            acknowledgeMessage.setHeader(LAST_SERVED_NUMBER, lastServedNumber);
            return acknowledgeMessage;
        } else {
			// delegate everything but ReliableClientMessage to the regular
			// serviceMessage()
			return super.serviceMessage(message);
		}
    }

	static Logger logger = Logger.getLogger(QoSRTMPEndpoint.class);
}
