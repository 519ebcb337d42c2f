/*
 * Validates each new notification against its registered communication type, then either stores it
 * as pending for the scheduler (when it has a cron expression) or dispatches it at once. Immediate
 * dispatch depends on the type: device and backend notifications go to subscribers only, chat
 * messages are stored and pushed to subscribers matched on origin, destination and chat id, and
 * mail is sent and then stored. The remaining methods use the two repositories to list, group and
 * acknowledge stored notifications. Paginated methods turn a 1-based page into a skip offset, then
 * pair a count query for the total with a find query for that page.
 */
package com.qualadex.onesait.notification.services.impl;

import com.qualadex.onesait.notification.converter.NotificationConverter;
import com.qualadex.onesait.notification.dto.ChatNotificationDTO;
import com.qualadex.onesait.notification.dto.ChatsWrapper;
import com.qualadex.onesait.notification.dto.CommunicationDTO;
import com.qualadex.onesait.notification.dto.MailNotificationDTO;
import com.qualadex.onesait.notification.dto.NotificationDTO;
import com.qualadex.onesait.notification.dto.PaginatedNotificationResponse;
import com.qualadex.onesait.notification.exception.RestException;
import com.qualadex.onesait.notification.model.mongodb.BackendNotification;
import com.qualadex.onesait.notification.model.mongodb.ChatNotification;
import com.qualadex.onesait.notification.model.mongodb.DeviceNotification;
import com.qualadex.onesait.notification.model.mongodb.Notification;
import com.qualadex.onesait.notification.model.mongodb.dto.CountResult;
import com.qualadex.onesait.notification.model.mongodb.dto.OriginDestinationChatGroup;
import com.qualadex.onesait.notification.quartz.dto.Attachment;
import com.qualadex.onesait.notification.repositories.mongodb.DynamicNotificationRepository;
import com.qualadex.onesait.notification.repositories.mongodb.NotificationRepository;
import com.qualadex.onesait.notification.services.CommunicationService;
import com.qualadex.onesait.notification.services.MailNotificationService;
import com.qualadex.onesait.notification.services.NotificationSchedulerService;
import com.qualadex.onesait.notification.services.NotificationService;
import com.qualadex.onesait.notification.services.SubscriptionService;
import com.qualadex.onesait.notification.utils.ChatUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
@Slf4j
public class NotificationServiceImpl implements NotificationService {

	@Autowired
	private SubscriptionService subscriptionService;

	@Autowired
	private NotificationRepository notificationRepository;

	@Autowired
	private MailNotificationService mailNotificationService;

	@Autowired
	private DynamicNotificationRepository dynamicNotificationRepository;

	@Autowired
	private CommunicationService communicationService;

	@Autowired
	private NotificationSchedulerService notificationSchedulerService;

	/**
	 * Validation runs first, so a bad communication type throws before an id is made or anything
	 * is saved. The new random id replaces any id sent by the caller.
	 */
	@Override
	public NotificationDTO sendNotification(NotificationDTO notificationDTO, List<Attachment> attachments) {
		checkCommunication(notificationDTO);

		notificationDTO.setNotificationId(UUID.randomUUID().toString());

		// A null or blank cron means immediate dispatch. With a cron expression, the notification
		// is saved as PENDING and scheduled, and the DTO is returned without being sent here.
		if (StringUtils.hasText(notificationDTO.getCronExpression())) {
			notificationDTO.setNotificationState(NotificationDTO.State.PENDING);

			// The scheduler gets the entity returned by save, not the DTO, so it works with the
			// stored record.
			Notification n = notificationRepository.save(NotificationConverter.INSTANCE.toEntity(notificationDTO));

			notificationSchedulerService.scheduleNotification(n, attachments);

			return notificationDTO;

		} else {
			return sendScheduledNotification(notificationDTO, attachments);
		}

	}

	/**
	 * Sends by type and is also the immediate path of sendNotification. For DEVICE and BACKEND,
	 * the DTO is converted only to read its additional properties, and nothing is saved. The casts
	 * rely on the converter returning the subclass that matches the type. The final flag passed to
	 * notifySubscriptors is true for these two types and false for chat.
	 */
	@Override
	public NotificationDTO sendScheduledNotification(NotificationDTO notificationDTO, List<Attachment> attachments) {
		if (notificationDTO.getType().equals(NotificationDTO.Type.DEVICE)) {
			DeviceNotification deviceNotification = (DeviceNotification) NotificationConverter.INSTANCE.toEntity(notificationDTO);
			subscriptionService.notifySubscriptors(notificationDTO, deviceNotification.getAdditionalProperties(),
					true);
			return notificationDTO;
		} else if (notificationDTO.getType().equals(NotificationDTO.Type.BACKEND)) {
			BackendNotification backendNotification = (BackendNotification) NotificationConverter.INSTANCE.toEntity(notificationDTO);
			subscriptionService.notifySubscriptors(notificationDTO, backendNotification.getAdditionalProperties(),
					true);
			return notificationDTO;
		} else if (notificationDTO.getType().equals(NotificationDTO.Type.CHAT)) {
			// A chat without an id starts a new conversation with a random chat id. For an
			// existing chat id, the title of the first stored message overwrites the sent title,
			// so the whole conversation keeps one title. If no message is stored yet, the sent
			// title stays.
			ChatNotificationDTO chatNotification = (ChatNotificationDTO) notificationDTO;
			if (!StringUtils.hasText(chatNotification.getChatId())) {
				chatNotification.setChatId(UUID.randomUUID().toString());
			} else {
				ChatNotification cn = notificationRepository.findFirstByChatId(chatNotification.getChatId());
				if (cn != null) {
					chatNotification.setTitle(cn.getTitle());
				}
			}
			// State is set before saving, so the stored chat message reads DELIVERED. Subscribers
			// are then matched on the origin, destination and chatId keys built from a fresh
			// conversion of the same DTO.
			chatNotification.setNotificationState(NotificationDTO.State.DELIVERED);
			notificationRepository.save(NotificationConverter.INSTANCE.toEntity(chatNotification));
			subscriptionService.notifySubscriptors(chatNotification, getTargetSubscriptionFields(
					NotificationConverter.INSTANCE.toEntity(chatNotification)), false);
			return chatNotification;
		} else if (notificationDTO.getType().equals(NotificationDTO.Type.MAIL)) {
			// State is set before the mail is sent, and the record is saved only after
			// sendNotification returns. If sending throws, the exception propagates and nothing is
			// stored.
			notificationDTO.setNotificationState(NotificationDTO.State.DELIVERED);
			mailNotificationService.sendNotification((MailNotificationDTO) notificationDTO, attachments);
			notificationRepository.save(NotificationConverter.INSTANCE.toEntity(notificationDTO));
			return notificationDTO;
		} else {
			// Any type outside the four handled above gets a 400 response.
			throw new RestException("Invalid notification type", HttpStatus.BAD_REQUEST.value());
		}
	}

	/**
	 * Chooses one of eight count/find pairs based on which of state, acknowledged and
	 * communicationType are non-null. For example, with page 3 and limit 20, skip is 20 * (3 - 1)
	 * = 40, so rows 41 to 60 are returned. The state is passed to the queries as its enum name.
	 */
	@Override
	public PaginatedNotificationResponse getNotifications(String subscriberId, NotificationDTO.State state, Boolean acknowledged,
			String communicationType, int page, int limit, long startTimestamp, long endTimestamp) {
		final int skip = limit * (page - 1);

		final List<Notification> notifications;
		final int totalCount;

		if (acknowledged == null && state != null) {
			// Filter by state
			if (communicationType != null) {
				// Each count query returns a list of CountResult. When nothing matches, the list
				// is empty and orElse gives a total of 0.
				totalCount = notificationRepository.countBySubscriberIdAndNotificationStateAndCommunicationType(
						subscriberId, state.name(), startTimestamp, endTimestamp, communicationType).stream()
						.findFirst().map(CountResult::getTotalCount).orElse(0);
				notifications = notificationRepository
						.findBySubscriberIdAndNotificationStateAndCommunicationType(subscriberId, state.name(), skip,
								limit, startTimestamp, endTimestamp, communicationType);
			} else {
				totalCount = notificationRepository
						.countBySubscriberIdAndNotificationState(subscriberId, state.name(), startTimestamp, endTimestamp)
						.stream().findFirst().map(CountResult::getTotalCount).orElse(0);
				notifications = notificationRepository.findBySubscriberIdAndNotificationState(subscriberId,
						state.name(), skip, limit, startTimestamp, endTimestamp);
			}
		} else if (acknowledged != null && state == null) {
			// Filter by acknowledged
			if (communicationType != null) {
				totalCount = notificationRepository
						.countBySubscriberIdAndAcknowledgedAndCommunicationType(subscriberId, acknowledged,
								startTimestamp, endTimestamp, communicationType)
						.stream().findFirst().map(CountResult::getTotalCount).orElse(0);
				notifications = notificationRepository.findBySubscriberIdAndAcknowledgedAndCommunicationType(
						subscriberId, acknowledged, skip, limit, startTimestamp, endTimestamp, communicationType);

			} else {
				totalCount = notificationRepository
						.countBySubscriberIdAndAcknowledged(subscriberId, acknowledged, startTimestamp, endTimestamp)
						.stream().findFirst().map(CountResult::getTotalCount).orElse(0);
				notifications = notificationRepository.findBySubscriberIdAndAcknowledged(subscriberId, acknowledged,
						skip, limit, startTimestamp, endTimestamp);
			}
		} else if (acknowledged != null && state != null) {
			// Filter by acknowledged and state
			if (communicationType != null) {
				totalCount = notificationRepository
						.countBySubscriberIdAndAcknowledgedAndNotificationStateAndCommunicationType(subscriberId,
								acknowledged, state.name(), startTimestamp, endTimestamp, communicationType)
						.stream().findFirst().map(CountResult::getTotalCount).orElse(0);
				notifications = notificationRepository
						.findBySubscriberIdAndAcknowledgedAndNotificationStateAndCommunicationType(subscriberId,
								acknowledged, state.name(), skip, limit, startTimestamp, endTimestamp,
								communicationType);
			} else {
				totalCount = notificationRepository
						.countBySubscriberIdAndAcknowledgedAndNotificationState(subscriberId, acknowledged,
								state.name(), startTimestamp, endTimestamp)
						.stream().findFirst().map(CountResult::getTotalCount).orElse(0);
				notifications = notificationRepository.findBySubscriberIdAndAcknowledgedAndNotificationState(
						subscriberId, acknowledged, state.name(), skip, limit, startTimestamp, endTimestamp);
			}
		} else {
			// No state or acknowledged filter
			if (communicationType != null) {
				totalCount = notificationRepository
						.countBySubscriberIdAndCommunicationType(subscriberId, startTimestamp, endTimestamp, communicationType)
						.stream().findFirst().map(CountResult::getTotalCount).orElse(0);
				notifications = notificationRepository.findBySubscriberIdAndCommunicationType(subscriberId, skip,
						limit, startTimestamp, endTimestamp,communicationType);
			} else {
				totalCount = notificationRepository.countBySubscriberId(subscriberId, startTimestamp, endTimestamp)
						.stream().findFirst().map(CountResult::getTotalCount).orElse(0);
				notifications = notificationRepository.findBySubscriberId(subscriberId, skip, limit, startTimestamp, endTimestamp);

			}
		}

		// totalCount covers every match in the time window, while notifications holds only the
		// requested page.
		return PaginatedNotificationResponse.builder()
				.totalCount(totalCount)
				.notifications(notifications.stream().map(NotificationConverter.INSTANCE::toDTO).toList())
				.build();
	}

	/**
	 * A blank subscriberId targets the notification stored without a subscriber; otherwise only
	 * that subscriber's record is used. The lookup runs before the update, so an unknown id gives
	 * 404 and nothing changes.
	 */
	@Override
	public NotificationDTO acknowledge(String notificationId, String subscriberId) {
		Notification notification;
		if (!StringUtils.hasText(subscriberId)) {
			notification = notificationRepository.findByNotificationIdAndNoSubscriber(notificationId);
			if (notification == null) {
				throw new RestException("Notification not found", HttpStatus.NOT_FOUND.value());
			}
			notificationRepository.updateAckByNotificationId(notificationId);
		} else {
			notification = notificationRepository.findByNotificationIdAndSubscriberId(notificationId, subscriberId);
			if (notification == null) {
				throw new RestException("Notification not found", HttpStatus.NOT_FOUND.value());
			}
			notificationRepository.updateAckByNotificationIdAndSubscriberId(notificationId, subscriberId);
		}
		// The entity was read before the update, so the acknowledged flag and DELIVERED state are
		// set in memory to make the returned DTO match what was just written.
		notification.setAcknowledged(true);
		notification.setNotificationState(Notification.State.DELIVERED);
		return NotificationConverter.INSTANCE.toDTO(notification);
	}

	/**
	 * The title and communicator count as filters only when non-blank; the state counts when
	 * non-null. The repository query for that exact combination is used. For example, a state and
	 * a title with a blank communicator go to findByIdentifierStateAndTitle. The groups are then
	 * reshaped by ChatUtils, which also receives the repository.
	 */
	@Override
	public List<ChatsWrapper> getChatsByFilters(String identifier, ChatNotificationDTO.ChatState state, String communicator,
			String searchTitle) {

		boolean hasTitle = searchTitle != null && !searchTitle.isBlank();
		boolean hasState = state != null;
		boolean hasCommunicator = communicator != null && !communicator.isBlank();

		List<OriginDestinationChatGroup> groups;

		if (hasTitle && hasState && hasCommunicator) {
			groups = notificationRepository.findByAllFilters(identifier, state.toString(), communicator, searchTitle);
		} else if (hasState && hasCommunicator) {
			groups = notificationRepository.findByIdentifierStateCommunicator(identifier, state.toString(),
					communicator);
		} else if (hasState && hasTitle) {
			groups = notificationRepository.findByIdentifierStateAndTitle(identifier, state.toString(), searchTitle);
		} else if (hasCommunicator && hasTitle) {
			groups = notificationRepository.findByIdentifierCommunicatorAndTitle(identifier, communicator,
					searchTitle);
		} else if (hasState) {
			groups = notificationRepository.findByIdentifierAndState(identifier, state.toString());
		} else if (hasCommunicator) {
			groups = notificationRepository.findByIdentifierAndCommunicator(identifier, communicator);
		} else if (hasTitle) {
			groups = notificationRepository.findByIdentifierAndTitle(identifier, searchTitle);
		} else {
			groups = notificationRepository.findByIdentifierOnly(identifier);
		}

		return ChatUtils.transformGroups(identifier, groups, notificationRepository);
	}

	/**
	 * Pages through one chat's messages. reverseOrder picks -1 instead of 1 as the timestamp sort
	 * direction passed to findByChatId. The total comes from a separate count over the whole chat.
	 */
	@Override
	public PaginatedNotificationResponse getChatsByChatId(String chatId, int page, int limit, boolean reverseOrder) {
		int skip = limit * (page - 1);

		int timestampOrder = reverseOrder ? -1 : 1;

		List<ChatNotification> chatNotifications = notificationRepository.findByChatId(chatId, skip, limit, timestampOrder);

		int totalCount = notificationRepository.countByChatId(chatId).stream().findFirst()
				.map(CountResult::getTotalCount).orElse(0);

		return PaginatedNotificationResponse.builder()
				.totalCount(totalCount)
				.notifications(chatNotifications.stream().map(cn -> NotificationConverter.INSTANCE.toDTO(cn))
						.collect(Collectors.toList()))
				.build();
	}

	/**
	 * Writes the state's enum name to the stored notifications of this chat through a single
	 * repository update.
	 */
	@Override
	public void changeChatState(String chatId, ChatNotificationDTO.ChatState chatState) {
		notificationRepository.updateChatStateByChatId(chatId, chatState.name());
	}

	/**
	 * Variant over arbitrary field/value pairs, delegated to the dynamic repository. A null state
	 * is passed on as null rather than a name. The count call also receives skip and limit, and
	 * its result is read directly rather than from a list.
	 */
	@Override
	public PaginatedNotificationResponse getNotifications(Map<String, String> matchingFields, String subscriberId,
			NotificationDTO.State state, Boolean acknowledged, int page, int limit, long startTimestamp, long endTimestamp) {
		int skip = limit * (page - 1);

		int totalCount = dynamicNotificationRepository.countNotificationsMatching(matchingFields, subscriberId,
				acknowledged, state != null ? state.name() : null, skip, limit, startTimestamp, endTimestamp)
				.getTotalCount();

		return PaginatedNotificationResponse.builder()
				.totalCount(totalCount)
				.notifications(dynamicNotificationRepository.findNotificationsMatching(matchingFields, subscriberId,
						acknowledged, state != null ? state.name() : null, skip, limit, startTimestamp, endTimestamp)
						.stream().map(n -> NotificationConverter.INSTANCE.toDTO(n)).toList())
				.build();
	}

	/**
	 * Rejects with 400 when the communication type is blank, is not registered, or is registered
	 * for a different notification type. For example, a MAIL notification naming a communication
	 * defined for CHAT is rejected.
	 */
	private void checkCommunication(NotificationDTO notificationDTO) {

		if (StringUtils.hasText(notificationDTO.getCommunicationType())) {
			CommunicationDTO comm = communicationService.get(notificationDTO.getCommunicationType());
			if (comm == null || !comm.getNotificationsType().equals(notificationDTO.getType())) {
				throw new RestException(
						"Invalid communicationType, notifications must have a defined communication type"
								+ " and notification type must match its definition",
						HttpStatus.BAD_REQUEST.value());
			}
		} else {
			throw new RestException(
					"Invalid communicationType, notifications must have a defined communication type and notification type must match its definition",
					HttpStatus.BAD_REQUEST.value());
		}
	}
	/**
	 * Only asks the scheduler to unschedule the id; this method makes no repository call.
	 */
	@Override
	public void deleteNotification(String notificationId) {
		notificationSchedulerService.unscheduleNotification(notificationId);
	}

	/**
	 * The repository lookup by notification id returns a list, and every entry is converted.
	 */
	@Override
	public List<NotificationDTO> getNotification(String notificationId) {
		return NotificationConverter.INSTANCE.toList(notificationRepository.findByNotificationId(notificationId));
	}

	/**
	 * Keys used to find chat subscribers. Values are copied as stored and may be null when the
	 * chat entity lacks them.
	 */
	private Map<String, String> getTargetSubscriptionFields(ChatNotification chatNotification) {

		Map<String, String> subscriptionFields = new HashMap<>();

		subscriptionFields.put("origin", chatNotification.getOrigin());
		subscriptionFields.put("destination", chatNotification.getDestination());
		subscriptionFields.put("chatId", chatNotification.getChatId());

		return subscriptionFields;

	}

	/**
	 * Category variant of the paginated listing, using the same skip arithmetic and
	 * empty-count-to-zero rule as the other overloads.
	 */
	@Override
	public PaginatedNotificationResponse getNotifications(String category, int page, int limit, long startTimestamp,
			long endTimestamp) {
		final int skip = limit * (page - 1);

		final int totalCount = notificationRepository
				.countByCategory(category, startTimestamp, endTimestamp)
				.stream().findFirst().map(CountResult::getTotalCount).orElse(0);
		return PaginatedNotificationResponse.builder()
				.totalCount(totalCount)
				.notifications(notificationRepository.findByCategory(category, skip, limit, startTimestamp, endTimestamp)
				.stream().map(n -> NotificationConverter.INSTANCE.toDTO(n)).toList())
				.build();
	}

	/**
	 * Same subscriber rule as acknowledge, applied to a list of ids. The returned count is the
	 * number of notifications found before the update, not the number the update changed.
	 */
	@Override
	public Integer acknowledgeListIds(List<String> notificationIds, String subscriberId) {
		List<Notification> notifications;
		if (!StringUtils.hasText(subscriberId)) {
			notifications = notificationRepository.findByListNotificationIdsAndNoSubscriber(notificationIds);
			if (notifications == null) {
				throw new RestException("Notification not found", HttpStatus.NOT_FOUND.value());
			}
			notificationRepository.updateAckByListNotificationIds(notificationIds);
		} else {
			notifications = notificationRepository.findByListNotificationIdsAndSubscriberId(notificationIds, subscriberId);
			if (notifications == null) {
				throw new RestException("Notification not found", HttpStatus.NOT_FOUND.value());
			}
			notificationRepository.updateAckByListNotificationIdsAndSubscriberId(notificationIds, subscriberId);
		}
		return notifications.size();
	}

	/**
	 * The two lists are paired by index. For example, fields [destination, chatId] with values
	 * [u2, c1] give {origin: o, destination: u2, chatId: c1}. Lists of different lengths get a 400
	 * response.
	 */
	@Override
	public Integer acknowledgeOriginAndDestination(String origin, List<String> targetSubscriptionFields, List<String> targetSubscriptionValues) {
		List<Notification> notifications;
		Map<String, Object> matchingFields = new HashMap<>();
		
		if(targetSubscriptionFields.size()!=targetSubscriptionValues.size()) {
			throw new RestException("Error in target fields and values", HttpStatus.BAD_REQUEST.value());
		}
		matchingFields.put("origin", origin);
		// Entries are added after origin, so a repeated field name, including "origin" itself,
		// keeps its last value.
		for(int i=0; i<targetSubscriptionFields.size(); i++) {
			matchingFields.put(targetSubscriptionFields.get(i), targetSubscriptionValues.get(i));
		}
		notifications = dynamicNotificationRepository.findNotificationsMatching(matchingFields);
		if (notifications == null) {
			throw new RestException("Notification not found", HttpStatus.NOT_FOUND.value());
		}
		// The update is by id list alone, with no subscriber restriction, and the return value is
		// the number of matches found.
		List<String> notificationIds = notifications.stream().map(notificationItem -> String.valueOf(notificationItem.getNotificationId())).collect(Collectors.toList());
		notificationRepository.updateAckByListNotificationIds(notificationIds);
		
		return notifications.size();
	}

	/**
	 * Finds only unacknowledged messages of the chat. With a transmitter, the search is narrowed
	 * to messages whose destination equals the transmitter, and the destination-aware update is
	 * used. The return value is the number found before updating: for example, three unread
	 * messages addressed to the transmitter give 3.
	 */
	@Override
	public Integer acknowledgeChatId(String chatId, String transmitter) {

		Map<String, Object> matchingFields = new HashMap<>();
		matchingFields.put("chatId", chatId);
		matchingFields.put("acknowledged", false);
		if(transmitter != null) {
			matchingFields.put("destination", transmitter);
		}

		List<Notification> notifications = dynamicNotificationRepository.findNotificationsMatching(matchingFields);

		// A null result from the repository returns 0 and skips both updates.
		if (notifications == null) {
			return 0;
		} else if(transmitter != null) {
			notificationRepository.updateDestinationAndAckByChatId(chatId, transmitter);
		}else {
			notificationRepository.updateAckByChatId(chatId);
		}

		return notifications.size();
	}

	/**
	 * Lists the chats of an origin grouped by acknowledged flag and reshapes them with ChatUtils
	 * in the same way as getChatsByFilters.
	 */
	@Override
	public List<ChatsWrapper> chatsByAcknowledged(String origin, Boolean acknowledged) {

		List<OriginDestinationChatGroup> groups = notificationRepository.findByAcknowledged(origin, acknowledged);

		return ChatUtils.transformGroups(origin, groups, notificationRepository);
	}

}
