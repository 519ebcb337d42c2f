/*
 * Holds a list of Destination entries with total, page, totalPages and size counters; Lombok
 * supplies the builder, both constructors and the accessors.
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
public class DestinationsWrapper {
    List<Destination> destinations;
    long total;
    int page;
    int totalPages;
    long size;

}
