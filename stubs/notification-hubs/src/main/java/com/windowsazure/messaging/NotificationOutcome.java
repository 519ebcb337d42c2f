// Stand-in for the Azure Notification Hubs SDK (com.windowsazure.messaging): only the members the notification service calls.
package com.windowsazure.messaging;

public class NotificationOutcome {

	private final String trackingId;
	private final String notificationId;

	public NotificationOutcome(String trackingId, String notificationId) {
		this.trackingId = trackingId;
		this.notificationId = notificationId;
	}

	public String getTrackingId() {
		return trackingId;
	}

	public String getNotificationId() {
		return notificationId;
	}
}
