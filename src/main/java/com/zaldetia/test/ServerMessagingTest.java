/*
 * Builds numbered ReliableServerMessage batches for one client and pushes them through the shared
 * MessageBroker to three destinations. Each public method labels message i with a body and a seqNo
 * header of i + start. The delivery test sends in order with a "tm" header, the sequence test
 * shuffles without that header, and testAll shuffles with it. All sending goes through send, which
 * fetches the broker on first use.
 */
package com.zaldetia.test;

import com.zaldetia.messaging.messages.ReliableServerMessage;

import flex.messaging.MessageBroker;

import java.util.ArrayList;

public class ServerMessagingTest {

	/**
	 * Shared by all instances and null until the first send.
	 */
	private static MessageBroker mb;

	private void send(ReliableServerMessage message) {
		if (mb == null)
			mb = MessageBroker.getMessageBroker(null);

		mb.routeMessageToService(message, null);
	}

	public void testDeliveryFailure(String clientId, int start, int messageCount) {
		for (int i = 0; i < messageCount; i ++) {
			ReliableServerMessage message = new ReliableServerMessage ("Server message #" + (i + start));
			message.setHeader("tm", "true");
			message.setClientId(clientId);
			message.setDestination("serverDeliveryTest");
			// seqNo is the decimal string of i + start, so start 10 gives "10", "11" and so on.
			message.setHeader("seqNo", (i + start) + "");
			send(message);
		}
	}

	public void testSequenceFailure(String clientId, int start, int messageCount) {
		ArrayList<ReliableServerMessage> messages = new ArrayList<ReliableServerMessage>();
		for (int i = 0; i < messageCount; i ++) {
			ReliableServerMessage message = new ReliableServerMessage ("Server message #" + (i + start));
			message.setClientId(clientId);
			message.setDestination("serverSequenceTest");
			message.setHeader("seqNo", (i + start) + "");
			messages.add(message);
		}
		// send the messages in random order
		for (long i = 0; i < messageCount; i ++) {
			// Rounding can yield size itself, so min clamps it to the last index: size 4 and
			// random 0.9 give 3.6, which rounds to 4 and is clamped to 3.
			int randomPick = (int) Math.min(Math.round(Math.random() * messages.size()), messages.size() - 1);
			ReliableServerMessage message = messages.remove(randomPick);
			send(message);
		}
	}

	public void testAll(String clientId, int start, int messageCount) {
		ArrayList<ReliableServerMessage> messages = new ArrayList<ReliableServerMessage>();
		for (int i = 0; i < messageCount; i ++) {
			ReliableServerMessage message = new ReliableServerMessage ("Server message #" + (i + start));
			message.setHeader("tm", "true");
			message.setClientId(clientId);
			message.setDestination("reliableMessagingTest");
			message.setHeader("seqNo", (i + start) + "");
			messages.add(message);
		}
		// send the messages in random order
		for (long i = 0; i < messageCount; i ++) {
			int randomPick = (int) Math.min(Math.round(Math.random() * messages.size()), messages.size() - 1);
			ReliableServerMessage message = messages.remove(randomPick);
			send(message);
		}
	}
}
