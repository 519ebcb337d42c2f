package com.qualadex.onesait.audit.configuration;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * Contents of application-audit.yaml: component and service of every record, the global fields and
 * the per-entity fields, keyed by the lowercased entity of MainNodeService.getEntity.
 */
@Data
public class AuditEventConfiguration {

	private String component;
	private String service;
	private EntityFields global;
	private Map<String, EntityConfig> entities;

	/**
	 * Dotted field paths of the Params, Request and Response sections; customOperation maps a
	 * lowercased HTTP method to the operation type of a sub-entity.
	 */
	@Data
	public static class EntityFields {
		private List<String> params;
		private List<String> request;
		private List<String> response;
		private Map<String, String> customOperation;
	}

	/**
	 * Fields of an entity; subEntities are keyed by the last literal segment of the method path.
	 */
	@Data
	public static class EntityConfig {
		private List<String> params;
		private List<String> request;
		private List<String> response;
		private Map<String, EntityFields> subEntities;
	}
}
