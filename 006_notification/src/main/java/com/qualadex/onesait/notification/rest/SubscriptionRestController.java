/*
 * Exposes subscription operations over HTTP under /api/subscriptions, and each endpoint hands its
 * input straight to the injected SubscriptionService and returns that service's result with a 200
 * OK status. Creating and deleting a subscription are tagged with audit events, while the lookup
 * endpoints are not.
 */
package com.qualadex.onesait.notification.rest;

import com.qualadex.onesait.notification.dto.AuditEvent;
import com.qualadex.onesait.notification.dto.SubscriptionDTO;
import com.qualadex.onesait.notification.services.SubscriptionService;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api/subscriptions")
public class SubscriptionRestController {

	private static final Logger log = LoggerFactory.getLogger(SubscriptionRestController.class);

	@Autowired
	private SubscriptionService subscriptionService;
	

	/**
	 * The body sent back is whatever the service returns from subscribe, not the DTO the client
	 * posted.
	 */
	@AuditEvent(operationType = "SUBSCRIBE", component = "C1", service = "COMMUNICATION_MANAGER")
	@PostMapping
	public ResponseEntity<SubscriptionDTO> subscribe(@RequestBody SubscriptionDTO subscriptionDTO) {
		return ResponseEntity.ok(subscriptionService.subscribe(subscriptionDTO));
	}
	
	@GetMapping(value="subscriber/{subscriberId}")
	public ResponseEntity<SubscriptionDTO> findBySubscriber(@PathVariable("subscriberId") String subscriberId) {
		return ResponseEntity.ok(subscriptionService.get(subscriberId));
	}
	
	/**
	 * POST is used so the field map can travel in the request body, while the strictness flag
	 * comes from the required extrictMatch query parameter.
	 */
	@PostMapping(value="match")
	public ResponseEntity<List<SubscriptionDTO>> findSubscriptionsByFieldsMatching(@RequestParam(required=true, name = "extrictMatch") Boolean extrictMatch, @RequestBody Map<String,String> matchFields) {
		// Boolean.TRUE.equals turns the wrapper into a primitive without unboxing, so for example
		// extrictMatch=false passes false to the service.
		return ResponseEntity.ok(subscriptionService.getSubscriptionsByFieldsMatching(matchFields, Boolean.TRUE.equals(extrictMatch)));
	}
	
	/**
	 * The service's getAll result is returned whole, with no paging or filtering done here.
	 */
	@GetMapping
	public ResponseEntity<List<SubscriptionDTO>> findSubscriptions() {
		return ResponseEntity.ok(subscriptionService.getAll());
	}

	/**
	 * Audited as UNSUBSCRIBE. The response body is the subscription as it was before the delete;
	 * an unknown subscriber gets 404.
	 */
	@AuditEvent(operationType = "UNSUBSCRIBE", component = "C1", service = "COMMUNICATION_MANAGER")
	@DeleteMapping(value="subscriber/{subscriberId}")
	public ResponseEntity<SubscriptionDTO> deleteBySubscriber(@PathVariable("subscriberId") String subscriberId) {
		// The subscription is read before the delete runs, because the response needs its state
		// from before it was removed.
		final SubscriptionDTO subscription = subscriptionService.get(subscriberId);
		subscriptionService.delete(subscriberId);
		return ResponseEntity.ok(subscription);
	}
	
}
