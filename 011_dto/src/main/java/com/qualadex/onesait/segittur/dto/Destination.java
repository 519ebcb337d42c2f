/*
 * A destination as exchanged with clients, with its services and the destinations above and below
 * it. parentManager nests a whole Destination, while parents and children hold the lighter
 * DestinationInfo.
 */
package com.qualadex.onesait.segittur.dto;

import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
public class Destination {

	/**
	 * Same constants as the model's Destination.State; the converter maps them by name.
	 */
	public enum State {
		PUBLICADO, NO_PUBLICADO
	}

	private String id;
	private String identifier;
	private String name;
	private boolean selfManagement;
	private String typeDestination;
	private String autonomousCommunity;
	private String province;
	private boolean supraregional;
	private State state;
	private boolean dtiNetwork;
	private Double formState;
	private Date createdAt;
	private Date updatedAt;
	private Destination parentManager;
	private List<Service> services;
	private List<DestinationInfo> parents;
	private List<DestinationInfo> children;

	/**
	 * Summary of a related destination; it keeps its services but not its own parents or children.
	 */
	@Data
	@NoArgsConstructor
	@AllArgsConstructor
	public static class DestinationInfo {
		private String id;
		private String identifier;
		private String name;
		private Date createdAt;
		private boolean selfManagement;
		private List<Service> services;
	}
}
