/*
 * Declares service management: creating, reading and deleting a service by identifier, listing
 * services narrowed by service and destination identifiers in a given order, and paging the
 * destinations that use one service.
 */
package com.qualadex.onesait.segittur.services;

import com.qualadex.onesait.segittur.dto.DestinationServiceWrapper;
import com.qualadex.onesait.segittur.dto.Service;

import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Pageable;

public interface ServicesService {

    Service create(Service service);

	Service service(String identifier);

	void delete(String identifier);

    List<Service> getFilteredServices(List<String> serviceIdentifiers,
            List<String> destinationIdentifiers, String sortBy);

    DestinationServiceWrapper getDestinationsByServiceIdentifier(Map<String, Object> filters,
            String serviceIdentifier, Pageable pageable);
}
