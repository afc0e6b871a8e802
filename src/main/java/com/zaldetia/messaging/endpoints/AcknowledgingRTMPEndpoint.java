/*
 * Every message first goes through the base endpoint. For a ReliableClientMessage the base
 * response is then discarded and replaced by an acknowledgement that is correlated to the incoming
 * message id and carries its seqNo as lastServedNumber. No session state is kept, so the
 * acknowledged number is always the one just received.
 */
package com.zaldetia.messaging.endpoints;

import com.zaldetia.messaging.messages.ReliableClientMessage;

import flex.messaging.endpoints.RTMPEndpoint;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.Message;

import org.apache.log4j.Logger;

/**
 * Services every message and answers reliable client messages with an
 * acknowledgement carrying their sequence number. Duplicates are not filtered.
 */
public class AcknowledgingRTMPEndpoint extends RTMPEndpoint
{
	private final String LAST_SERVED_NUMBER = "lastServedNumber";
	private final String SEQUENCE_NUMBER = "seqNo";

	@Override
	public Message serviceMessage(Message message)
	{
		Message m = super.serviceMessage(message);
		// Relevant only for reliable client messages
		if (message instanceof ReliableClientMessage)
		{
			// The seqNo header must be an Integer; if it is missing, unboxing throws.
			int sequenceNumber = (Integer) message.getHeader(SEQUENCE_NUMBER);
			String duplicate = (String) message.getHeader("duplicate");
			if (logger.isDebugEnabled()) logger.debug("Received message " + sequenceNumber +
					(duplicate != null ? " (duplicate)" : ""));

			AcknowledgeMessage acknowledgeMessage = new AcknowledgeMessage();
			acknowledgeMessage.setClientId(message.getClientId());
			// The correlation id ties the acknowledgement to the request it answers.
			acknowledgeMessage.setCorrelationId(message.getMessageId());
			acknowledgeMessage.setHeader(LAST_SERVED_NUMBER, sequenceNumber);
			m = acknowledgeMessage;
		}
		return m;
	}

	static Logger logger = Logger.getLogger(AcknowledgingRTMPEndpoint.class);
}
