/*
 * Adds to the shared notification fields a chat id, a destination and whether the chat is open or
 * closed.
 */
package com.qualadex.onesait.notification.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ChatNotificationDTO extends NotificationDTO {

	public enum ChatState {
		OPEN, CLOSED
	}

	private String chatId;
	private String destination;
	private ChatState chatState;
}
