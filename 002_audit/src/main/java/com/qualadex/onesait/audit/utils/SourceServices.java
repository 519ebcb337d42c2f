package com.qualadex.onesait.audit.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

@Component
@Lazy
public class SourceServices {

	@Autowired
	MainNodeService nodeServices;

	private static final ObjectMapper objectMapper = new ObjectMapper();

	/**
	 * Gets the username from the payload of the Jwt token
	 * 
	 * @param token - Jwt Token to decode
	 * @return username found in the token, or "Unknown"
	 */
	public String extractUsernameFromToken(String token) {
		if (token == null || token.isEmpty() || token.equals("Unknown")) {
			// No token exists, we must return Unknown
			return "Unknown";
		}
		try {
			// -1 keeps the empty signature part of an unsigned JWT ("header.payload.")
			String[] tokenDivision = token.split("\\.", -1);
			if (tokenDivision.length != 3) {
				// Invalid JWT Token
				return "Unknown";
			}

			String tokenPayloadJson = new String(Base64.getUrlDecoder().decode(tokenDivision[1]));
			JsonNode tokenPayload = objectMapper.readTree(tokenPayloadJson);

			// We gather the username from different claims of the token

			if (tokenPayload.has("username")) {
				return tokenPayload.get("username").asText();
			} else if (tokenPayload.has("preferred_username")) {
				return tokenPayload.get("preferred_username").asText();
			} else if (tokenPayload.has("name")) {
				return tokenPayload.get("name").asText();
			} else {
				// Token does not contain any claim for the user
				return "Unknown";
			}
		} catch (Exception e) {
			return "Unknown";
		}
	}

	/**
	 * Gets the parameter/parameters of the user request
	 * 
	 * @param joinPoint    - Has the information about the service invoked
	 * @param request      - Request information received from the user
	 * @param configParams - Params to get from request
	 * @return Param/Params found
	 */
	public JsonNode getParams(JoinPoint joinPoint, HttpServletRequest request, List<String> configParams) {
		ObjectNode params = objectMapper.createObjectNode();

		// If there are no params, we return an empty ObjectNode
		if (configParams == null || configParams.isEmpty()) {
			return params;
		} else {
			// We detect all params by request name (there is no request off a web request)
			if (request != null) {
				request.getParameterMap().forEach((key, values) -> {
					if (configParams.contains(key) && values.length > 0) {
						params.put(key, values[0]);
					}
				});
			}

			// Now we are recording all params by path (name)
			MethodSignature signature = (MethodSignature) joinPoint.getSignature();
			Method method = signature.getMethod();
			String[] paramNames = signature.getParameterNames();
			Object[] args = joinPoint.getArgs();
			Annotation[][] annotations = method.getParameterAnnotations();

			if (paramNames != null) {
				for (int i = 0; i < annotations.length; i++) {
					for (Annotation annotation : annotations[i]) {
						String keyName = null;

						if (annotation instanceof PathVariable) {
							PathVariable pathVar = (PathVariable) annotation;
							keyName = !pathVar.name().isEmpty() ? pathVar.name() : paramNames[i];
						} else if (annotation instanceof RequestParam) {
							RequestParam reqParam = (RequestParam) annotation;
							keyName = !reqParam.name().isEmpty() ? reqParam.name() : paramNames[i];
						}

						if (keyName != null && configParams.contains(keyName) && args[i] != null) {
							params.put(keyName, args[i].toString());
						}
					}
				}
			}
		}

		return params;
	}

	/**
	 * Gets the body of the request from the user: the argument annotated with RequestBody
	 * 
	 * @param joinPoint - Has the information about the service invoked
	 * @return Body of the request in Json format
	 */
	public JsonNode getRequest(JoinPoint joinPoint) {
		Object[] arguments = joinPoint.getArgs();
		Annotation[][] annotations = ((MethodSignature) joinPoint.getSignature()).getMethod().getParameterAnnotations();

		for (int i = 0; i < arguments.length; i++) {
			if (arguments[i] != null && Arrays.stream(annotations[i]).anyMatch(RequestBody.class::isInstance)) {
				return objectMapper.valueToTree(arguments[i]);
			}
		}
		return objectMapper.createObjectNode();
	}

	/**
	 * Gets the information returned to the user; if it has a "body", only the body is returned.
	 * 
	 * @param result - Response request from the user
	 * @return Information returned in Json format
	 */
	public JsonNode getResponse(Object result) {
		if (result == null) {
			return objectMapper.createObjectNode();
		}

		JsonNode responseJson = objectMapper.valueToTree(result);

		// The response body information is stored in the "body"
		if (responseJson.has("body")) {
			return responseJson.get("body");
		} else {
			return responseJson;
		}
	}

}
