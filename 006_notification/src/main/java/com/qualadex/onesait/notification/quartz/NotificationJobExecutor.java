/*
 * Quartz job that sends a scheduled notification: the notification is read as JSON from the job
 * data, given fresh ids when its trigger repeats, converted to a DTO and passed to
 * NotificationService together with any attachments kept in the same job data map. Job and trigger
 * names come from the %s templates within the notifications group.
 */
package com.qualadex.onesait.notification.quartz;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.qualadex.onesait.notification.converter.NotificationConverter;
import com.qualadex.onesait.notification.model.mongodb.Notification;
import com.qualadex.onesait.notification.quartz.dto.Attachment;
import com.qualadex.onesait.notification.services.NotificationService;

import java.util.List;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@DisallowConcurrentExecution
@Slf4j
public class NotificationJobExecutor implements Job {

	public static final String JOB_NAME_TEMPLATE = "job-%s";
	public static final String TRIGGER_NAME_TEMPLATE = "trigger-%s";
	public static final String GROUP_NAME = "notifications";
	public static final String UNIQUE_KEY_IDENTIFIER = "notification";
	public static final String ATTACHMENTS_KEY = "attachments";

	private static final ObjectMapper MAPPER = new ObjectMapper();

	@Autowired
	private NotificationService notificationService;

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		try {
			// The job data value must be a JSON String; it is parsed on each firing, so every
			// firing starts from the originally stored notification.
			final Notification notification = MAPPER.readValue(
					(String) context.getJobDetail().getJobDataMap().get(UNIQUE_KEY_IDENTIFIER), Notification.class);

			log.debug("New job fired {}", notification.getNotificationId());

			// Recurring jobs send a new notification linked to the original one, also on their last firing
			if (context.getNextFireTime() != null || context.getPreviousFireTime() != null) {
				// A single-fire trigger has neither fire time, so its one send keeps the stored
				// ids.
				notification.setId(null);
				notification.setParentNotificationId(notification.getNotificationId());
				notification.setNotificationId(UUID.randomUUID().toString());
			}

			// Attachments travel as a List of Attachment objects, not JSON; when the key is absent
			// null is passed instead of an empty list.
			if (context.getJobDetail().getJobDataMap().containsKey(ATTACHMENTS_KEY))
				notificationService.sendScheduledNotification(NotificationConverter.INSTANCE.toDTO(notification),
						(List<Attachment>) context.getJobDetail().getJobDataMap().get(ATTACHMENTS_KEY));
			else
				notificationService.sendScheduledNotification(NotificationConverter.INSTANCE.toDTO(notification), null);
		} catch (final JsonProcessingException e) {
			log.error("Error on scheduled notification Job", e);
		}
	}

}
