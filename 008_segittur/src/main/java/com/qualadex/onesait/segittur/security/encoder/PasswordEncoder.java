/*
 * Holds the injected PasswordEncoderBean implementations in a static list so that static callers
 * can pick the active encoder without injection.
 */
package com.qualadex.onesait.segittur.security.encoder;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PasswordEncoder {
	@Autowired
	private static List<PasswordEncoderBean> passwordEncoders;

	@Autowired
	public void setPasswordEncoders(List<PasswordEncoderBean> passwordEncoders) {
		PasswordEncoder.passwordEncoders = passwordEncoders;
	}
	
	public static PasswordEncoderBean getInstance() {
		// Returns the first encoder, in list order, whose supportsEncryption is true, or null when
		// none claims support.
		return passwordEncoders.stream().filter(PasswordEncoderBean::supportsEncryption).findFirst().orElse(null);
	}
}
