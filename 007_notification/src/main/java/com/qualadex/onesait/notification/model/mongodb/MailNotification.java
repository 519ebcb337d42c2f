package com.qualadex.onesait.notification.model.mongodb;

import lombok.Getter;
import lombok.Setter;

/**
 * Recipients are ';'-separated address lists.
 */
@Getter
@Setter
public class MailNotification extends Notification {

	private String to;
	private String cc;
}
