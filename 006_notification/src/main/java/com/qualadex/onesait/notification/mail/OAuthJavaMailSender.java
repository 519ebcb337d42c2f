/*
 * A JavaMailSenderImpl that authenticates to SMTP with a token from OAuthTokenManager in place of
 * a fixed password.
 */
package com.qualadex.onesait.notification.mail;

import com.qualadex.onesait.notification.auth.OAuthTokenManager;

import jakarta.mail.internet.MimeMessage;
import jakarta.validation.constraints.NotNull;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.mail.MailException;
import org.springframework.mail.javamail.JavaMailSenderImpl;

@Slf4j
@RequiredArgsConstructor
public class OAuthJavaMailSender extends JavaMailSenderImpl {

	private final OAuthTokenManager oAuthTokenManager;

	@Override
	protected void doSend(@NotNull MimeMessage[] mimeMessages, Object[] originalMessages) throws MailException {
		// Fetched on every send, so the password in place when the parent connects is the token
		// current at that moment.
		setAccessToken();
		super.doSend(mimeMessages, originalMessages);
	}

	// The OAuth access token is used as the SMTP password
	private void setAccessToken() {
		this.setPassword(oAuthTokenManager.getToken());
	}

}
