package com.qualadex.onesait.segittur.dto;

import java.util.Date;

import lombok.Data;

/**
 * A destination as seen from one of its services, with the dates of that service's contract.
 */
@Data
public class ServiceDestination {

	private String id;
	private String identifier;
	private String name;
	private String autonomousCommunity;
	private String province;
	private Date contractDate;
	private Date contractEndDate;
}
