// Stand-in for the Azure Notification Hubs SDK (com.windowsazure.messaging): only the members the notification service calls.
package com.windowsazure.messaging;

import java.util.Map;

public class Notification {

	private final Map<String, String> properties;

	private Notification(Map<String, String> properties) {
		this.properties = properties;
	}

	public static Notification createTemplateNotification(Map<String, String> properties) {
		return new Notification(properties);
	}
}
