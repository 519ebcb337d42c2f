package com.qualadex.onesait.segittur.security.encoder;

import java.util.Base64;

/**
 * Password hashing algorithm; PasswordEncoder hands out the first one that supports the
 * configured encryption.
 */
public abstract class PasswordEncoderBean {

	public abstract String encodeSHA256(String password, String saltKey);

	public abstract boolean supportsEncryption();

	protected byte[] base64ToByte(String data) {
		return Base64.getDecoder().decode(data);
	}

	protected String byteToBase64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
