/*
 * Enumerates the types of traceable event recorded against a task; TraceableEventRepository looks
 * events up by a task together with one of these types.
 */
package com.qualadex.onesait.bpo.bpm.datamodel.model.dto.enums;

public enum EnumTraceableEventType {
		
	INPUT_EVENT("INPUT_EVENT"),
	CLASIFICATION_START_EVENT("CLASIFICATION_START_EVENT"),
	REGISTRY_EVENT("REGISTRY_EVENT"),
	UPDATE_SALESFORCE_EVENT("UPDATE_SALESFORCE_EVENT"),
	ANALYSIS_START_EVENT("ANALYSIS_START_EVENT"),
	UPDATE_ACTIONS_EVENT("UPDATE_ACTIONS_EVENT"),
	COMMENT_EVENT("COMMENT_EVENT"),
	INTERMEDIATE_LETTER_EVENT("INTERMEDIATE_LETTER_EVENT"),
	UPLOAD_FILE_EVENT("UPLOAD_FILE_EVENT"),
	RESPONSE_LETTER_EVENT("RESPONSE_LETTER_EVENT");
	
	private final String text;
	
    EnumTraceableEventType(String text) {
		this.text = text;
	}
    
	/**
	 * Returns the text given to the constructor, which for every constant matches the constant
	 * name, so toString and name() give the same string.
	 */
	@Override
    public String toString() {
        return this.text;
    }
	
}
