/*
 * Password hasher that derives a PBKDF2WithHmacSHA256 key from a password and a salt decoded by
 * base64ToByte, and returns it through byteToBase64. It claims support when the ENCRYPTION_ALG
 * environment variable selects it or is absent.
 */
package com.qualadex.onesait.segittur.security.encoder;

import com.qualadex.onesait.segittur.exception.RestException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class PasswordEncoderSHA2 extends PasswordEncoderBean {
	private static final Logger log = LoggerFactory.getLogger(PasswordEncoderSHA2.class);

	public static final String SHA_2 = "SHA2";
	private static final int ITERATIONS = 100_000;
	private static final int KEY_LENGTH = 256;
	public static final String PBKDF_2_WITH_HMAC_SHA_256 = "PBKDF2WithHmacSHA256";

	@Override
	public synchronized String encodeSHA256(String password, String saltKey) {
		try {
			byte[] salt = base64ToByte(saltKey);
			// 100,000 iterations and a 256-bit key length give a 32-byte hash; changing either
			// value stops existing stored hashes from matching.
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_LENGTH);
			SecretKeyFactory skf = SecretKeyFactory.getInstance(PBKDF_2_WITH_HMAC_SHA_256);
			byte[] hash = skf.generateSecret(spec).getEncoded();
			return byteToBase64(hash);
		} catch (Exception e) {
			log.error("Encode pbkdf2-sha256", e);
			throw new RestException("Error encoding with pbkdf2-sha256", 500);
		}

	}

	@Override
	public boolean supportsEncryption() {
		String algorithm = System.getenv("ENCRYPTION_ALG");
		// Acts as the default: returns true when ENCRYPTION_ALG is unset or blank, or when it
		// equals SHA2 in any letter case, for example sha2.
		return !StringUtils.hasText(algorithm) || SHA_2.equalsIgnoreCase(algorithm);
	}
}
