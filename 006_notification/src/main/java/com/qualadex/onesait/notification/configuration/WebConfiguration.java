/*
 * Customises Spring MVC in two ways. Requests to the root path are redirected to the Swagger UI
 * page. Every Jackson JSON converter already present in the converter list it receives is widened
 * to also accept application/octet-stream, so such bodies are parsed as JSON.
 */
package com.qualadex.onesait.notification.configuration;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Configuration;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.servlet.config.annotation.ViewControllerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
@Slf4j
public class WebConfiguration implements WebMvcConfigurer {

	@Override
	public void addViewControllers(ViewControllerRegistry registry) {
		registry.addRedirectViewController("/", "/swagger-ui.html");
	}

	// Lets the Jackson converter also read JSON bodies sent as application/octet-stream
	@Override
	public void configureMessageConverters(List<HttpMessageConverter<?>> messageConverters) {
		messageConverters.forEach(mc -> {
			if (mc instanceof MappingJackson2HttpMessageConverter) {
				// The existing types are copied into a new modifiable list before octet-stream is
				// appended, so the converter keeps its JSON types.
				List<MediaType> supportedMediaTypes = new ArrayList<>(mc.getSupportedMediaTypes());
				supportedMediaTypes.add(new MediaType("application", "octet-stream"));
				((MappingJackson2HttpMessageConverter) mc).setSupportedMediaTypes(supportedMediaTypes);
			}
		});
	}

}
