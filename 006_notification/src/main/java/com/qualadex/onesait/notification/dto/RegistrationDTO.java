package com.qualadex.onesait.notification.dto;

import java.util.Set;

import lombok.Data;

/**
 * A device's registration on the notification hub.
 */
@Data
public class RegistrationDTO {

	public enum Platform {
		IOS, ANDROID
	}

	private String registrationId;
	private String deviceTokenId;
	private Set<String> tags;
	private String template;
	private Platform platform;
}
