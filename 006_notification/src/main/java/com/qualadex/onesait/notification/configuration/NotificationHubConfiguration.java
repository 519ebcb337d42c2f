/*
 * Exposes the Azure Notification Hubs client as a Spring bean, built from the hub name and
 * connection string under azure.notification. If either property is missing, the placeholder
 * cannot resolve and the context fails to start.
 */
package com.qualadex.onesait.notification.configuration;

import com.windowsazure.messaging.NotificationHub;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class NotificationHubConfiguration {

	@Value("${azure.notification.hub-name}")
	private String hubName;

	@Value("${azure.notification.connection-string}")
	private String connectionString;

	@Bean
	public NotificationHub notificationHubClient() {
		return new NotificationHub(connectionString, hubName);
	}

}
