// Stand-in for the Azure Notification Hubs SDK (com.windowsazure.messaging): only the members the notification service calls.
package com.windowsazure.messaging;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Installation {

	private final String installationId;
	private final List<String> tags;
	private final Map<String, InstallationTemplate> templates = new HashMap<>();
	private String pushChannel;
	private NotificationPlatform platform;

	public Installation(String installationId, String... tags) {
		this.installationId = installationId;
		this.tags = List.of(tags);
	}

	public String getInstallationId() {
		return installationId;
	}

	public void setPushChannel(String pushChannel) {
		this.pushChannel = pushChannel;
	}

	public void setPlatform(NotificationPlatform platform) {
		this.platform = platform;
	}

	public void addTemplate(String templateName, InstallationTemplate template) {
		templates.put(templateName, template);
	}
}
