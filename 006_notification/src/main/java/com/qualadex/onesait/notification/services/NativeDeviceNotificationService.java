/*
 * Declares sending native device notifications either immediately or on a schedule, updating a
 * device registration, and reading or deleting stored notifications by id. Listing is paged by
 * page and size and filtered by category and a delivered-at range given as two long bounds.
 */
package com.qualadex.onesait.notification.services;

import com.qualadex.onesait.notification.dto.NativeDeviceNotificationDTO;
import com.qualadex.onesait.notification.dto.PaginatedNativeDeviceNotificationResponse;
import com.qualadex.onesait.notification.dto.RegistrationDTO;

public interface NativeDeviceNotificationService {

	NativeDeviceNotificationDTO sendNotification(NativeDeviceNotificationDTO nativeDeviceNotificationDTO);

	NativeDeviceNotificationDTO sendScheduledNotification(NativeDeviceNotificationDTO nativeDeviceNotification);

	RegistrationDTO updateRegistration(RegistrationDTO registrationDTO);

	PaginatedNativeDeviceNotificationResponse getNotifications(String category, int page, int size,
			long fromDeliveredAt, long toDeliveredAt);

	NativeDeviceNotificationDTO getNotification(String id);

	void deleteNotification(String id);

}
