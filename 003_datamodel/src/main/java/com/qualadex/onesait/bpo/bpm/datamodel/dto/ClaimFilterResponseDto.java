/*
 * Carries one origin identifier as a Lombok data object with a builder and constructors.
 */
package com.qualadex.onesait.bpo.bpm.datamodel.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ClaimFilterResponseDto {
	
	private String idOrigin;

}
