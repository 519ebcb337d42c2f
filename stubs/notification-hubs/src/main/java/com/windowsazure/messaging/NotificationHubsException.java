// Stand-in for the Azure Notification Hubs SDK (com.windowsazure.messaging): only the members the notification service calls.
package com.windowsazure.messaging;

public class NotificationHubsException extends Exception {

	public NotificationHubsException(String message) {
		super(message);
	}
}
