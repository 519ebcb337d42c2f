package com.qualadex.onesait.notification.configuration;

import com.qualadex.onesait.notification.auth.OAuthTokenManager;
import com.qualadex.onesait.notification.mail.OAuthJavaMailSender;

import io.github.resilience4j.circuitbreaker.CircuitBreakerRegistry;
import io.github.resilience4j.retry.RetryRegistry;

import org.springframework.boot.autoconfigure.mail.MailProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.web.client.RestClient;

/**
 * Clients the services inject: the HTTP client (subscriber endpoints and the OAuth token endpoint), the
 * resilience4j registries guarding each subscriber endpoint, and the mail sender signing in with the OAuth
 * token (spring.mail.*).
 */
@Configuration
@EnableConfigurationProperties(MailProperties.class)
public class ClientConfiguration {

	@Bean
	public RestClient subscriptionsRestClient(RestClient.Builder builder) {
		return builder.build();
	}

	@Bean
	public CircuitBreakerRegistry circuitBreakerRegistry() {
		return CircuitBreakerRegistry.ofDefaults();
	}

	@Bean
	public RetryRegistry retryRegistry() {
		return RetryRegistry.ofDefaults();
	}

	@Bean
	public JavaMailSender javaMailSender(MailProperties mail, OAuthTokenManager oAuthTokenManager) {
		OAuthJavaMailSender sender = new OAuthJavaMailSender(oAuthTokenManager);
		sender.setHost(mail.getHost());
		sender.setPort(mail.getPort());
		sender.setUsername(mail.getUsername());
		sender.getJavaMailProperties().putAll(mail.getProperties());
		return sender;
	}
}
