/*
 * Lombok bean that links a parent Destination to a child Destination under an id.
 */
package com.qualadex.onesait.segittur.dto;

import lombok.Data;

@Data
public class DestinationMultiDestination {

    private String id;

    private Destination parentDestination;

    private Destination childDestination;

}
