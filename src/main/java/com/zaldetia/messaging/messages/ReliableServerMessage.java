/*
 * Async message that wraps the given body and stamps itself with a fresh UUID message ID and the
 * creation time.
 */
package com.zaldetia.messaging.messages;

import flex.messaging.messages.AsyncMessage;
import flex.messaging.util.UUIDUtils;

public class ReliableServerMessage extends AsyncMessage {
	
	private static final long serialVersionUID = 6200704484289076184L;

	public ReliableServerMessage(Object body) {
		this.body = body;
		setMessageId(UUIDUtils.createUUID(false));
		timestamp = System.currentTimeMillis();
	}
}
