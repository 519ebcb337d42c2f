package com.qualadex.onesait.segittur.dto;

import lombok.Data;

/**
 * Configuration answered by the control panel; yml holds its content.
 */
@Data
public class ConfCentralizerDTO {

	private String yml;
}
