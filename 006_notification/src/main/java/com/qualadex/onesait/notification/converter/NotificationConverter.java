/*
 * Declares the MapStruct mapper between the notification DTO hierarchy and the Mongo Notification
 * hierarchy. The generic toEntity and toDTO dispatch on the runtime subtype to the Device,
 * Backend, Chat or Mail method and throw a 400 RestException for any other type. For device and
 * backend notifications, the two named helpers copy the DTO's targetSubscriptionFields and the
 * entity's additionalProperties into each other. Unmapped target fields are ignored rather than
 * reported.
 */
package com.qualadex.onesait.notification.converter;

import com.qualadex.onesait.notification.dto.BackendNotificationDTO;
import com.qualadex.onesait.notification.dto.ChatNotificationDTO;
import com.qualadex.onesait.notification.dto.DeviceNotificationDTO;
import com.qualadex.onesait.notification.dto.MailNotificationDTO;
import com.qualadex.onesait.notification.dto.NotificationDTO;
import com.qualadex.onesait.notification.exception.RestException;
import com.qualadex.onesait.notification.model.mongodb.BackendNotification;
import com.qualadex.onesait.notification.model.mongodb.ChatNotification;
import com.qualadex.onesait.notification.model.mongodb.DeviceNotification;
import com.qualadex.onesait.notification.model.mongodb.MailNotification;
import com.qualadex.onesait.notification.model.mongodb.Notification;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Named;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

@Mapper(unmappedTargetPolicy = ReportingPolicy.IGNORE)
public interface NotificationConverter {

	NotificationConverter INSTANCE = Mappers.getMapper(NotificationConverter.class);

	/**
	 * Checks run in a fixed order, and the first matching instanceof picks the method. A null
	 * argument matches none, so it also ends in the 400 RestException.
	 */
	default Notification toEntity(NotificationDTO notificationDTO) {
		if (notificationDTO instanceof DeviceNotificationDTO deviceNotificationDTO)
			return toEntity(deviceNotificationDTO);
		if (notificationDTO instanceof BackendNotificationDTO backendNotificationDTO)
			return toEntity(backendNotificationDTO);
		if (notificationDTO instanceof ChatNotificationDTO chatNotificationDTO)
			return toEntity(chatNotificationDTO);
		if (notificationDTO instanceof MailNotificationDTO mailNotificationDTO)
			return toEntity(mailNotificationDTO);
		throw new RestException("No converter found for notification", 400);
	}

	/**
	 * The same dispatch as toEntity, on the entity's runtime type. A null or unknown subtype
	 * throws the 400 RestException.
	 */
	default NotificationDTO toDTO(Notification notification) {
		if (notification instanceof DeviceNotification deviceNotification)
			return toDTO(deviceNotification);
		if (notification instanceof BackendNotification backendNotification)
			return toDTO(backendNotification);
		if (notification instanceof ChatNotification chatNotification)
			return toDTO(chatNotification);
		if (notification instanceof MailNotification mailNotification)
			return toDTO(mailNotification);
		throw new RestException("No converter found for notification", 400);
	}

	/**
	 * The DTO's targetSubscriptionFields are stored in the entity's additionalProperties as a
	 * sorted TreeMap (empty when the DTO has none).
	 */
	@Mapping(target = "additionalProperties", source = "deviceNotificationDTO.targetSubscriptionFields", qualifiedByName = "mapTargetSubscriptionFields")
	DeviceNotification toEntity(DeviceNotificationDTO deviceNotificationDTO);

	/**
	 * Reverse of the device entity mapping: additionalProperties are copied through
	 * mapAdditionalProperties into a new sorted map and exposed as targetSubscriptionFields.
	 */
	@Mapping(target = "targetSubscriptionFields", source = "deviceNotification.additionalProperties", qualifiedByName = "mapAdditionalProperties")
	DeviceNotificationDTO toDTO(DeviceNotification deviceNotification);

	ChatNotification toEntity(ChatNotificationDTO chatNotificationDTO);

	ChatNotificationDTO toDTO(ChatNotification chatNotification);

	MailNotification toEntity(MailNotificationDTO mailNotificationDTO);

	MailNotificationDTO toDTO(MailNotification mailNotification);

	@Mapping(target = "additionalProperties", source = "backendNotificationDTO.targetSubscriptionFields", qualifiedByName = "mapTargetSubscriptionFields")
	BackendNotification toEntity(BackendNotificationDTO backendNotificationDTO);

	@Mapping(target = "targetSubscriptionFields", source = "backendNotification.additionalProperties", qualifiedByName = "mapAdditionalProperties")
	BackendNotificationDTO toDTO(BackendNotification backendNotification);

	/**
	 * Each element goes through the dispatching Notification-to-NotificationDTO method, so the
	 * whole list fails with the RestException at the first entity of an unhandled subtype.
	 */
	List<NotificationDTO> toList(List<Notification> notifications);

	/**
	 * Copies entries into a new TreeMap, so a null input gives an empty map instead of null and
	 * keys come out in natural string order. For example, {b=2, a=1} becomes {a=1, b=2}. A null
	 * key would make TreeMap.put throw NullPointerException.
	 */
	@Named("mapTargetSubscriptionFields")
	default Map<String, String> mapMetaModel(Map<String, String> metaModelDefinition) {
		Map<String, String> properties = new TreeMap<>();
		if (metaModelDefinition != null)
			metaModelDefinition.forEach((key, value) -> properties.put(key, value));
		return properties;
	}

	/**
	 * Performs the same sorted, never-null copy as mapMetaModel, in the direction from the
	 * entity's additionalProperties to the DTO's targetSubscriptionFields.
	 */
	@Named("mapAdditionalProperties")
	default Map<String, String> mapAdditionalProperties(Map<String, String> additionalProperties) {
		Map<String, String> metaModel = new TreeMap<>();
		if (additionalProperties != null)
			additionalProperties.entrySet().forEach(p -> {
				metaModel.put(p.getKey(), p.getValue());
			});
		return metaModel;
	}

}
