/*
 * Declares one operation that sends a mail notification described by a DTO, together with a list
 * of attachments.
 */
package com.qualadex.onesait.notification.services;

import com.qualadex.onesait.notification.dto.MailNotificationDTO;
import com.qualadex.onesait.notification.quartz.dto.Attachment;

import java.util.List;

public interface MailNotificationService {

	void sendNotification(MailNotificationDTO mailNotificationDTO, List<Attachment> attachments);
}
