/*
 * Each ChatDetails carries an id, a title, a read flag and a state as a plain string.
 * lastMessageDate is a boxed Long, so it may be null.
 */
package com.qualadex.onesait.notification.dto;

import java.util.List;

import lombok.Data;

/**
 * The chats held with one communicator.
 */
@Data
public class ChatsWrapper {

	private String communicator;
	private List<ChatDetails> chatsDetails;

	@Data
	public static class ChatDetails {
		private String chatId;
		private String title;
		private boolean read;
		private String state;
		private Long lastMessageDate;
	}
}
