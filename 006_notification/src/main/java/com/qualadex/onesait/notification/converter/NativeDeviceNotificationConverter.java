/*
 * Declares the MapStruct mapper between NativeDeviceNotificationDTO and the
 * NativeDeviceNotification Mongo entity. It has one method per direction and is reachable through
 * the INSTANCE obtained from Mappers.
 */
package com.qualadex.onesait.notification.converter;

import com.qualadex.onesait.notification.dto.NativeDeviceNotificationDTO;
import com.qualadex.onesait.notification.model.mongodb.NativeDeviceNotification;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper
public interface NativeDeviceNotificationConverter {

	NativeDeviceNotificationConverter INSTANCE = Mappers.getMapper(NativeDeviceNotificationConverter.class);

	NativeDeviceNotification toEntity(NativeDeviceNotificationDTO notificationDTO);

	NativeDeviceNotificationDTO toDTO(NativeDeviceNotification notification);

}
