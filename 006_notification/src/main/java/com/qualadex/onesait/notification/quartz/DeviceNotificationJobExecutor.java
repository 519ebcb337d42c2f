/*
 * Quartz job that fires a scheduled native device notification: the notification is stored as JSON
 * in the job data under UNIQUE_KEY_IDENTIFIER, parsed here and handed, converted to a DTO, to
 * NativeDeviceNotificationService. The public templates are formatted with %s into job and trigger
 * names within the device-notifications group.
 */
package com.qualadex.onesait.notification.quartz;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.qualadex.onesait.notification.converter.NativeDeviceNotificationConverter;
import com.qualadex.onesait.notification.model.mongodb.NativeDeviceNotification;
import com.qualadex.onesait.notification.services.NativeDeviceNotificationService;

import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * DisallowConcurrentExecution stops Quartz from running two firings of the same job detail at
 * once.
 */
@Component
@DisallowConcurrentExecution
@Slf4j
public class DeviceNotificationJobExecutor implements Job {

	public static final String JOB_NAME_TEMPLATE = "job-%s";
	public static final String TRIGGER_NAME_TEMPLATE = "trigger-%s";
	public static final String GROUP_NAME = "device-notifications";
	public static final String UNIQUE_KEY_IDENTIFIER = "deviceNotification";

	private static final ObjectMapper MAPPER = new ObjectMapper();

	@Autowired
	private NativeDeviceNotificationService nativeDeviceNotificationService;

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		try {
			final NativeDeviceNotification notification = MAPPER.readValue(
					(String) context.getJobDetail().getJobDataMap().get(UNIQUE_KEY_IDENTIFIER),
					NativeDeviceNotification.class);

			log.debug("New device job fired {}", notification.getNotificationId());

			// Recurring jobs send a new notification linked to the original one, also on their last firing
			if (context.getNextFireTime() != null || context.getPreviousFireTime() != null) {
				// A single-fire trigger has neither fire time, so its one send keeps the stored
				// ids; otherwise clearing the id and minting a notificationId makes each firing a
				// distinct notification whose parent is the scheduled one.
				notification.setId(null);
				notification.setParentNotificationId(notification.getNotificationId());
				notification.setNotificationId(UUID.randomUUID().toString());
			}

			nativeDeviceNotificationService
					.sendScheduledNotification(NativeDeviceNotificationConverter.INSTANCE.toDTO(notification));

		} catch (final JsonProcessingException e) {
			// A parse failure is only logged, so Quartz sees the firing as successful; other
			// exceptions propagate as thrown.
			log.error("Error on scheduled notification Job", e);

		}

	}

}
