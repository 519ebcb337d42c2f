/*
 * Enumerates whether a tray authorization applies to a user or to a group; toString returns the
 * constant's own name.
 */
package com.qualadex.onesait.bpo.bpm.datamodel.model.dto.enums;

public enum EnumTypeTrayAuthorization {
	
		USER("USER"),
		GROUP("GROUP");
		
		private final String text;
		
		EnumTypeTrayAuthorization(final String text) {
			this.text = text;
	    }
		
	    @Override
	    public String toString() {
	        return this.text;
	    }

}
