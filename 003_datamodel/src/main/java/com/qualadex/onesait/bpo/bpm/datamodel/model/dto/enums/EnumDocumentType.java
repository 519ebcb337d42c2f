/*
 * Enumerates the kinds of stored document; each constant's text equals its own name, and toString
 * returns that text.
 */
package com.qualadex.onesait.bpo.bpm.datamodel.model.dto.enums;

public enum EnumDocumentType {
		
	REGULAR_FILE("REGULAR_FILE"),
	RESPONSE_LETTER("RESPONSE_LETTER"),
	INTERMEDIATE_LETTER("INTERMEDIATE_LETTER");
	
	private final String text;
	
    EnumDocumentType(String text) {
		this.text = text;
	}
    
	@Override
    public String toString() {
        return this.text;
    }
	
}
