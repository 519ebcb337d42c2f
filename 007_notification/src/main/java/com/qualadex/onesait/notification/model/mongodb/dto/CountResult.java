/*
 * Holds the single totalCount value that a MongoDB $count aggregation stage writes out.
 */
package com.qualadex.onesait.notification.model.mongodb.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CountResult {

    private int totalCount;
}
