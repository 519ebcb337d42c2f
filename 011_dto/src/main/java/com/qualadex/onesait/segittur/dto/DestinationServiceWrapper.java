/*
 * Holds a list of ServiceDestination entries alongside total, page, totalPages and size counters,
 * built through Lombok's builder or constructors.
 */
package com.qualadex.onesait.segittur.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DestinationServiceWrapper {
    /**
     * These fields have no access modifier, so code in the same package can read them directly as
     * well as through the getters.
     */
    List<ServiceDestination> destinationService;
    long total;
    int page;
    int totalPages;
    long size;


}
