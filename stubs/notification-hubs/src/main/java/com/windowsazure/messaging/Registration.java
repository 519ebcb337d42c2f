// Stand-in for the Azure Notification Hubs SDK (com.windowsazure.messaging): only the members the notification service calls.
package com.windowsazure.messaging;

import java.util.Set;

public abstract class Registration {

	private String registrationId;
	private Set<String> tags;

	public String getRegistrationId() {
		return registrationId;
	}

	public void setRegistrationId(String registrationId) {
		this.registrationId = registrationId;
	}

	public void setTags(Set<String> tags) {
		this.tags = tags;
	}
}
