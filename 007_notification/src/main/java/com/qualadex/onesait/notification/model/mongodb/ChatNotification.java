/*
 * Chat notification adding a chat id, a destination and whether the chat is open or closed.
 */
package com.qualadex.onesait.notification.model.mongodb;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ChatNotification extends Notification {

	public enum ChatState {
		OPEN, CLOSED
	}

	private String chatId;
	private String destination;
	private ChatState chatState;
}
