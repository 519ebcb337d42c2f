package com.qualadex.onesait.notification.model.mongodb.dto;

import java.util.List;

import lombok.Data;

/**
 * One result of the chat $group aggregations: _id holds the (origin, destination) pair.
 */
@Data
public class OriginDestinationChatGroup {

	private OriginDestination id;
	private List<ChatDetail> chatDetails;

	@Data
	public static class OriginDestination {
		private String origin;
		private String destination;
	}

	@Data
	public static class ChatDetail {
		private String chatId;
		private String title;
	}
}
