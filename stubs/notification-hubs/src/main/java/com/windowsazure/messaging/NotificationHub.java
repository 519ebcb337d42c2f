// Stand-in for the Azure Notification Hubs SDK (com.windowsazure.messaging): only the members the notification service calls.
package com.windowsazure.messaging;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps registrations and installations in memory; a send reaches no device and answers with fresh ids. */
public class NotificationHub {

	private final Map<String, Registration> registrations = new ConcurrentHashMap<>();
	private final Map<String, Installation> installations = new ConcurrentHashMap<>();

	/**
	 * The connection string and hub path are ignored here, so nothing is parsed or checked, unlike
	 * the SDK client, which reads its endpoint from them.
	 */
	public NotificationHub(String connectionString, String hubPath) {
	}

	public NotificationOutcome sendNotification(Notification notification) throws NotificationHubsException {
		return new NotificationOutcome(UUID.randomUUID().toString(), UUID.randomUUID().toString());
	}

	/**
	 * The tag expression, like the tag set below, is dropped in this stub, unlike the SDK, which
	 * sends only to registrations matching the tags.
	 */
	public NotificationOutcome sendNotification(Notification notification, String tagExpression) throws NotificationHubsException {
		return sendNotification(notification);
	}

	public NotificationOutcome sendNotification(Notification notification, Set<String> tags) throws NotificationHubsException {
		return sendNotification(notification);
	}

	public String createRegistrationId() throws NotificationHubsException {
		return UUID.randomUUID().toString();
	}

	public Registration getRegistration(String registrationId) throws NotificationHubsException {
		return registrations.get(registrationId);
	}

	public Registration updateRegistration(Registration registration) throws NotificationHubsException {
		registrations.put(registration.getRegistrationId(), registration);
		return registration;
	}

	public Registration upsertRegistration(Registration registration) throws NotificationHubsException {
		registrations.put(registration.getRegistrationId(), registration);
		return registration;
	}

	public void createOrUpdateInstallation(Installation installation) throws NotificationHubsException {
		installations.put(installation.getInstallationId(), installation);
	}
}
