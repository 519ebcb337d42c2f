/*
 * REST form of Communication; it uses the DTO's own Type enum, and its set drops repeated field
 * names.
 */
package com.qualadex.onesait.notification.dto;

import java.util.Set;

import lombok.Data;

@Data
public class CommunicationDTO {

	private String id;
	private String type;
	private NotificationDTO.Type notificationsType;
	private Set<String> definedFields;
}
