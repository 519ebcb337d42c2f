// Stand-in for the Azure Notification Hubs SDK (com.windowsazure.messaging): only the members the notification service calls.
package com.windowsazure.messaging;

public class InstallationTemplate {

	private String body;

	public void setBody(String body) {
		this.body = body;
	}
}
