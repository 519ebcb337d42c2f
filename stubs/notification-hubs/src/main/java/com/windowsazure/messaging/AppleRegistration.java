// Stand-in for the Azure Notification Hubs SDK (com.windowsazure.messaging): only the members the notification service calls.
package com.windowsazure.messaging;

public class AppleRegistration extends Registration {

	private String deviceToken;

	public String getDeviceToken() {
		return deviceToken;
	}

	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}
}
