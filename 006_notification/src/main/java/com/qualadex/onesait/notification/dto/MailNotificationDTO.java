/*
 * Mail notification with to and cc as single strings and a flag for an HTML body.
 */
package com.qualadex.onesait.notification.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MailNotificationDTO extends NotificationDTO {

	private String to;
	private String cc;
	private boolean html;
}
