/*
 * Declares the operations on destinations: creating, reading, updating, deleting and changing the
 * state of a destination, adding, removing and switching the state of its services, linking child
 * destinations under a parent, and listing users and filtered destinations page by page.
 * RoleServiceImpl depends on it through getDestinationDetails and reads the destination's services
 * to work out which service roles apply there.
 */
package com.qualadex.onesait.segittur.services;

import com.qualadex.onesait.segittur.dto.AdvancedUserFilterDTO;
import com.qualadex.onesait.segittur.dto.Destination;
import com.qualadex.onesait.segittur.dto.DestinationsWrapper;
import com.qualadex.onesait.segittur.dto.UsersWrapper;

import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Pageable;

public interface DestinationService {

    Destination create(Destination destination);

    Destination destination(String identifier);

    void createDestinationService(String destinationIdentifier, Map<String, Object> body);

    void deleteDestinationService(String destinationIdentifier, String serviceIdentifier);

    /**
     * The state type is written with its full package because this interface has the same simple
     * name, DestinationService, as the model class that declares it.
     */
    void updateServiceStatus(String destinationIdentifier, String serviceIdentifier, com.qualadex.onesait.segittur.model.DestinationService.State state);

    UsersWrapper getUsersByDestination(String destinationIdentifier, String usernameFilter, Pageable pageable);

    void createDestinationGroup(String parentDestinationIdentifier, List<String> childrenDestinationIdentifiers);
	
	void createOrUpdateDestinationGroup(String parentDestinationIdentifier, List<String> childrenDestinationIdentifiers);

	void deleteDestinationGroup(String parentDestinationIdentifier, List<String> childrenDestinationIdentifiers);

    /**
     * Filters arrive as an untyped map, so the implementation decides which keys it reads; paging
     * and sorting come from the Pageable.
     */
    DestinationsWrapper getFilteredDestinations(Map<String, Object> filters,
            Pageable page);

    /**
     * RoleServiceImpl calls this with includeServices true and the other two flags false. It then
     * reads the name, identifier, selfManagement and services.
     */
    Destination getDestinationDetails(String identifier, boolean includeServices, boolean includeChildren, boolean includeParents);

    void update(Destination destinationDto);

    void updateDestinationState(String identifier, Destination.State newStatus);

    /**
     * sortBy "nameDesc" orders the users by name descending; any other value orders them ascending.
     */
    UsersWrapper getUsersByDestinationAndChildren(String destinationIdentifier, AdvancedUserFilterDTO filter, String sortBy, Pageable pageable);
    
    void deleteDestinationByIdentifier(String identifier);

    DestinationsWrapper getFilteredDestinationsByDestinationId(Map<String, Object> filters, Pageable page);

    String sanitizeForLog(String input);
}
