package com.qualadex.onesait.segittur.dto;

public class DestinationService {

	/**
	 * The states a client may set; each is converted by name to the model's DestinationService.State.
	 */
	public enum LimitedState {
		ACTIVO, INACTIVO, EN_BORRADO
	}
}
