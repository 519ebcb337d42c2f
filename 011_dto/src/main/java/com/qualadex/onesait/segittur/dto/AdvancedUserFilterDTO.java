/*
 * Lombok bean that carries user filter criteria as plain fields with generated accessors.
 */
package com.qualadex.onesait.segittur.dto;

import java.util.List;

import lombok.Data;

@Data
public class AdvancedUserFilterDTO {

    private String userName;

    private String search;

    private List<String> roleNames;

    private List<String> destinationIdentifiers;

    private List<String> serviceIdentifiers;

    /**
     * Boxed, so it can also hold null.
     */
    private Boolean active;


}
