/*
 * One page of notifications together with an int totalCount, built through the builder.
 */
package com.qualadex.onesait.notification.dto;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class PaginatedNotificationResponse {

	private int totalCount;
	private List<NotificationDTO> notifications;
}
