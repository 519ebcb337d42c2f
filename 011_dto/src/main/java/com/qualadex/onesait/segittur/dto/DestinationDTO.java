/*
 * Only the identifier and name of a destination, as ServiceDTO lists them.
 */
package com.qualadex.onesait.segittur.dto;

import lombok.Data;

@Data
public class DestinationDTO {

	private String identifier;
	private String name;
}
