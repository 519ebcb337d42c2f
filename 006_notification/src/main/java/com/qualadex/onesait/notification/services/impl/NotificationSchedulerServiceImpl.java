/*
 * Registers and removes Quartz cron jobs for two kinds of notification: generic Notification
 * records, optionally with attachments, and NativeDeviceNotification records. Each job carries the
 * notification serialised as JSON under its executor's unique key. Job and trigger names are built
 * from the notification id with the executor's name templates, inside the executor's group, so the
 * unschedule methods can rebuild the same keys from the id alone. Every failure is logged and
 * rethrown as a RestException with status 500.
 */
package com.qualadex.onesait.notification.services.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.qualadex.onesait.notification.exception.RestException;
import com.qualadex.onesait.notification.model.mongodb.NativeDeviceNotification;
import com.qualadex.onesait.notification.model.mongodb.Notification;
import com.qualadex.onesait.notification.quartz.DeviceNotificationJobExecutor;
import com.qualadex.onesait.notification.quartz.NotificationJobExecutor;
import com.qualadex.onesait.notification.quartz.dto.Attachment;
import com.qualadex.onesait.notification.services.NotificationSchedulerService;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class NotificationSchedulerServiceImpl implements NotificationSchedulerService {

    @Autowired
    private Scheduler scheduler;

    /**
     * Serialises the notification into a JSON string so the job data holds plain text rather than
     * the entity object.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public void scheduleNotification(Notification notification, List<Attachment> attachments) {
        try {
            JobBuilder jobDetail = JobBuilder.newJob(NotificationJobExecutor.class)
                    .withIdentity(String.format(NotificationJobExecutor.JOB_NAME_TEMPLATE, notification.getNotificationId()), NotificationJobExecutor.GROUP_NAME)
                    .usingJobData(NotificationJobExecutor.UNIQUE_KEY_IDENTIFIER, MAPPER.writeValueAsString(notification));
            // setJobData replaces the map filled by usingJobData above, so the serialised
            // notification is put again next to the attachments. Without that second put the job
            // would lose it.
            if (attachments != null) {
                JobDataMap jdm = new JobDataMap();
                jdm.put(NotificationJobExecutor.ATTACHMENTS_KEY, attachments);
                jdm.put(NotificationJobExecutor.UNIQUE_KEY_IDENTIFIER, MAPPER.writeValueAsString(notification));
                jobDetail.setJobData(jdm);
            }
            Trigger trigger = TriggerBuilder.newTrigger()
                    .withIdentity(String.format(NotificationJobExecutor.TRIGGER_NAME_TEMPLATE, notification.getNotificationId()), NotificationJobExecutor.GROUP_NAME)
                    .withSchedule(CronScheduleBuilder.cronSchedule(notification.getCronExpression()))
                    .build();
            // Quartz rejects a job whose key already exists, so scheduling the same notification
            // id twice fails with the 500.
            scheduler.scheduleJob(jobDetail.build(), trigger);
        } catch (Exception e) {
            log.error("Error while scheduling notification {}", notification, e);
            throw new RestException("Could not schedule notification", 500);
        }
    }

    @Override
    public void unscheduleNotification(String notificationId) {
        try {
            // The trigger is removed first, then the job; deleteJob also drops any triggers still
            // attached. Both calls return false instead of throwing when nothing matches the key.
            scheduler.unscheduleJob(new TriggerKey(String.format(NotificationJobExecutor.TRIGGER_NAME_TEMPLATE, notificationId), NotificationJobExecutor.GROUP_NAME));
            scheduler.deleteJob(new JobKey(String.format(NotificationJobExecutor.JOB_NAME_TEMPLATE, notificationId), NotificationJobExecutor.GROUP_NAME));
        } catch (Exception e) {
            log.error("Error while unscheduling notification {}", notificationId, e);
            throw new RestException("Could not unschedule notification", 500);
        }
    }


    /**
     * Same flow as the generic overload but without attachments. It uses the device executor's
     * names and group, so its keys never clash with generic notification jobs of the same id.
     */
    @Override
    public void scheduleNotification(NativeDeviceNotification notification) {
        try {
            JobBuilder jobDetail = JobBuilder.newJob(DeviceNotificationJobExecutor.class)
                    .withIdentity(String.format(DeviceNotificationJobExecutor.JOB_NAME_TEMPLATE, notification.getNotificationId()), DeviceNotificationJobExecutor.GROUP_NAME)
                    .usingJobData(DeviceNotificationJobExecutor.UNIQUE_KEY_IDENTIFIER, MAPPER.writeValueAsString(notification));
            
            Trigger trigger = TriggerBuilder.newTrigger()
                    .withIdentity(String.format(DeviceNotificationJobExecutor.TRIGGER_NAME_TEMPLATE, notification.getNotificationId()), DeviceNotificationJobExecutor.GROUP_NAME)
                    .withSchedule(CronScheduleBuilder.cronSchedule(notification.getCronExpression()))
                    .build();
            scheduler.scheduleJob(jobDetail.build(), trigger);
        } catch (Exception e) {
            log.error("Error while scheduling notification {}", notification, e);
            throw new RestException("Could not schedule notification", 500);
        }
    }

    @Override
    public void unscheduleDeviceNotification(String notificationId) {
        try {
            // Mirrors unscheduleNotification with the device executor's templates and group. It
            // must match the names used when the device job was scheduled, or nothing is removed.
            scheduler.unscheduleJob(new TriggerKey(String.format(DeviceNotificationJobExecutor.TRIGGER_NAME_TEMPLATE, notificationId), DeviceNotificationJobExecutor.GROUP_NAME));
            scheduler.deleteJob(new JobKey(String.format(DeviceNotificationJobExecutor.JOB_NAME_TEMPLATE, notificationId), DeviceNotificationJobExecutor.GROUP_NAME));
        } catch (Exception e) {
            log.error("Error while unscheduling notification {}", notificationId, e);
            throw new RestException("Could not unschedule notification", 500);
        }
    }

    
}
