/*
 * Checks against the fully started service that the root path redirects to the Swagger UI and that
 * the generated API docs list the match endpoint. Also checks that both registration calls of
 * NativeDeviceNotificationServiceImpl return a registration id, and that the legacy call's id is
 * one the NotificationHub bean can fetch.
 */
package com.qualadex.onesait.notification;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import com.qualadex.onesait.notification.dto.RegistrationDTO;
import com.qualadex.onesait.notification.services.impl.NativeDeviceNotificationServiceImpl;
import com.windowsazure.messaging.NotificationHub;

import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class NotificationServicesApplicationTest extends StandInsTest {

	@Autowired
	private NativeDeviceNotificationServiceImpl nativeDeviceNotificationService;

	@Autowired
	private NotificationHub notificationHub;

	@Test
	void startsAndRootLeadsToTheApiDocs() throws Exception {
		mvc.perform(get("/")).andExpect(redirectedUrl("/swagger-ui.html"));
		mvc.perform(get("/v3/api-docs")).andExpect(content().string(containsString("/api/subscriptions/match")));
	}

	@Test
	void newInstallationAndRegistrationIdsAreReturnedAndKnownToTheHub() throws Exception {
		RegistrationDTO registration = new RegistrationDTO();
		registration.setDeviceTokenId("device-token");
		registration.setTags(Set.of("news"));
		registration.setPlatform(RegistrationDTO.Platform.ANDROID);
		// An Android device token with one tag; the first call's result must carry a non-blank id.
		assertThat(nativeDeviceNotificationService.updateRegistration(registration).getRegistrationId()).isNotBlank();
		// Clearing the id means the legacy call also starts from a registration without one,
		// whatever the first call left on this object.
		registration.setRegistrationId(null);
		assertThat(notificationHub.getRegistration(nativeDeviceNotificationService.updateRegistrationLegacy(registration).getRegistrationId())).isNotNull();
	}
}
