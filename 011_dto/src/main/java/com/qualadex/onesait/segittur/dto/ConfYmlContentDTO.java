/*
 * Holds a list of service entries, each pairing a service identifier with a user task.
 */
package com.qualadex.onesait.segittur.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfYmlContentDTO {
    private List<ConfService> services;

    @Data
    public static class ConfService {
        private String serviceIdentifier;
        private String userTask;
    }
}
