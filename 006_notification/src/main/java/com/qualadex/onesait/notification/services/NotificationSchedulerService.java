/*
 * Declares scheduling and unscheduling of notifications. Stored notifications are scheduled with
 * their attachments, native device notifications without any, and each kind has its own unschedule
 * call taking the notification id.
 */
package com.qualadex.onesait.notification.services;

import com.qualadex.onesait.notification.model.mongodb.NativeDeviceNotification;
import com.qualadex.onesait.notification.model.mongodb.Notification;
import com.qualadex.onesait.notification.quartz.dto.Attachment;

import java.util.List;

public interface NotificationSchedulerService {

	void scheduleNotification(final Notification notification, List<Attachment> attachments);

	void scheduleNotification(final NativeDeviceNotification notification);

	void unscheduleNotification(String notificationId);

	void unscheduleDeviceNotification(String notificationId);
}
