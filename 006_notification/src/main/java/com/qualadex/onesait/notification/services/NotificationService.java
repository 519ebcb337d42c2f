/*
 * Declares the general notification operations: sending now or on a schedule with attachments,
 * acknowledging single, listed, origin-and-destination or chat-grouped notifications, paged
 * queries, and chat views returned as wrapper lists along with chat state changes. The three
 * getNotifications overloads share paging but differ in their filters and in which timestamp the
 * long bounds apply to.
 */
package com.qualadex.onesait.notification.services;

import com.qualadex.onesait.notification.dto.ChatNotificationDTO;
import com.qualadex.onesait.notification.dto.ChatsWrapper;
import com.qualadex.onesait.notification.dto.NotificationDTO;
import com.qualadex.onesait.notification.dto.PaginatedNotificationResponse;
import com.qualadex.onesait.notification.quartz.dto.Attachment;

import java.util.List;
import java.util.Map;

public interface NotificationService {

	NotificationDTO sendNotification(NotificationDTO notification, List<Attachment> multipartFiles);

	NotificationDTO sendScheduledNotification(NotificationDTO notificationDTO, List<Attachment> multipartFiles);

	NotificationDTO acknowledge(String id, String acknowledgedBy);

	/**
	 * Filters by subscriber, state, acknowledgement and communication type, bounding on
	 * created-at.
	 */
	PaginatedNotificationResponse getNotifications(String subscriberId, NotificationDTO.State state, Boolean acknowledged,
			String communicationType, int page, int size, long fromCreatedAt, long toCreatedAt);

	List<ChatsWrapper> getChatsByFilters(String identifier, ChatNotificationDTO.ChatState chatState, String communicator, String searchTitle);

	PaginatedNotificationResponse getChatsByChatId(String chatId, int page, int size, boolean reverseOrder);

	void changeChatState(String chatId, ChatNotificationDTO.ChatState newState);

	/**
	 * Same created-at bounds as the overload above, but filters on a payload parameter map instead
	 * of a communication type.
	 */
	PaginatedNotificationResponse getNotifications(Map<String, String> payloadParams, String subscriberId, NotificationDTO.State state,
			Boolean acknowledged, int page, int size, long fromCreatedAt, long toCreatedAt);

	void deleteNotification(String id);

	/**
	 * Returns a list even though it is looked up by a single id.
	 */
	List<NotificationDTO> getNotification(String id);

	/**
	 * Filters only by category and bounds on sent-at rather than created-at.
	 */
	PaginatedNotificationResponse getNotifications(String category, int page, int size, long fromSentAt, long toSentAt);

	Integer acknowledgeListIds(List<String> notificationIds, String updatedBy);

	Integer acknowledgeOriginAndDestination(String origin, List<String> targetSubscriptionFields, List<String> targetSubscriptionValues);

	Integer acknowledgeChatId(String chatId, String updatedBy);

	List<ChatsWrapper> chatsByAcknowledged(String origin, Boolean acknowledged);

}
