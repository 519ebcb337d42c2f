/*
 * A service as exchanged with clients; @SuperBuilder builds it, and @NoArgsConstructor keeps an
 * empty constructor alongside the builder. additionalProperties is free JSON kept as a tree.
 */
package com.qualadex.onesait.segittur.dto;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@Data
@SuperBuilder
@NoArgsConstructor
public class Service {

	private String id;
	private String identifier;
	private String code;
	private String description;
	private String urlBackoffice;
	private boolean active;
	private JsonNode additionalProperties;
	private String kpi1;
	private String kpi2;
	private String kpi3;
	private String urlImage;
	private boolean heritable;
	/**
	 * Identifier of the parent destination the service link comes from, if any.
	 */
	private String destinationFather;
	private List<DestinationInfo> destinations;

	/**
	 * Summary of a destination linked to the service, with no services of its own, so a Service
	 * and its destinations nest no further.
	 */
	@Data
	@NoArgsConstructor
	@AllArgsConstructor
	public static class DestinationInfo {
		private String id;
		private String identifier;
		private String name;
		private Date createdAt;
	}
}
