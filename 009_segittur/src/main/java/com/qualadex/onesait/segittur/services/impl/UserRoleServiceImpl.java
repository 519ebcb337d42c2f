/*
 * Removes a user's role associations, either all at once or selectively per requested role entry,
 * with each public method running in its own new transaction. compensateUserRoleAssociations turns
 * service and destination identifiers into ids through their repositories, gathers the matching
 * association rows for each role entry, then deletes and flushes them.
 * deleteAllUserRoleAssociations is the unconditional variant. Unknown identifiers are logged as
 * warnings and skipped instead of raising an error, so a partly wrong request still deletes
 * whatever it can resolve.
 */
package com.qualadex.onesait.segittur.services.impl;

import com.qualadex.onesait.segittur.dto.UserRoleAssociation;
import com.qualadex.onesait.segittur.model.Destination;
import com.qualadex.onesait.segittur.model.UserRoleDestinationService;
import com.qualadex.onesait.segittur.repositories.DestinationRepository;
import com.qualadex.onesait.segittur.repositories.ServiceRepository;
import com.qualadex.onesait.segittur.repositories.UserRoleDestinationServiceRepository;
import com.qualadex.onesait.segittur.services.UserRoleService;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class UserRoleServiceImpl implements UserRoleService {

    private static final Logger log = LoggerFactory.getLogger(UserRoleServiceImpl.class);

    @Autowired
    private UserRoleDestinationServiceRepository userRoleDestinationServiceRepository;

    @Autowired
    private ServiceRepository serviceRepository;

    @Autowired
    private DestinationRepository destinationRepository;

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void compensateUserRoleAssociations(String username, List<UserRoleAssociation> roles) {
        // A null roles list and an empty one are handled the same way: both remove every
        // association the user has.
        if (roles == null || roles.isEmpty()) {
            // If no roles are provided, delete all associations
            List<UserRoleDestinationService> associationsToDelete = userRoleDestinationServiceRepository
                    .findByUserUserId(username);
            if (!associationsToDelete.isEmpty()) {
                userRoleDestinationServiceRepository.deleteAll(associationsToDelete);
                // Flushing sends the DELETE statements to the database now, inside this method's
                // transaction, so any database error shows up during this call instead of at
                // commit.
                userRoleDestinationServiceRepository.flush();
                log.info("Removed {} role associations for user {} (all associations).",
                        associationsToDelete.size(), username);
            } else {
                log.info("No role associations found to delete for user {}.", username);
            }
        } else {
            // Process each role association in the list
            for (UserRoleAssociation roleAssociation : roles) {
                // Each role entry gets its own fresh list, so its deletions happen and are logged
                // separately from the other entries.
                List<UserRoleDestinationService> associationsToDelete = new ArrayList<>();

                // If services are provided, handle each one
                if (!CollectionUtils.isEmpty(roleAssociation.getServices())) {
                    // The matches from every listed service go into the same list and are deleted
                    // together after this loop.
                    for (String serviceIdentifier : roleAssociation.getServices()) {
                        com.qualadex.onesait.segittur.model.Service service = serviceRepository
                                .findByIdentifier(serviceIdentifier);
                        if (service == null) {
                            log.warn(
                                    "Service with identifier {} not found. Skipping deletion for this service.",
                                    serviceIdentifier);
                            continue;
                        }
                        // Associations are looked up by the internal id, not by the public
                        // identifier the request supplies.
                        String serviceId = service.getId();

                        // If a destination identifier is also provided, filter by destination as well
                        if (StringUtils.hasText(roleAssociation.getDestinationIdentifier())) {
                            Destination destination = destinationRepository
                                    .findByIdentifier(roleAssociation.getDestinationIdentifier());
                            if (destination == null) {
                                log.warn(
                                        "Destination with identifier {} not found. Skipping deletion for this destination.",
                                        roleAssociation.getDestinationIdentifier());
                                // This continue skips only the current service. The destination is
                                // looked up again for each service, so a missing destination skips
                                // every service of this entry and logs one warning per service.
                                continue;
                            }
                            String destinationId = destination.getId();
                            // This is the narrowest filter: the user, the service id and the
                            // destination id must all match.
                            associationsToDelete.addAll(userRoleDestinationServiceRepository
                                    .findByUserUserIdAndServiceIdAndDestinationId(username, serviceId, destinationId));
                        } else {
                            // If no destination is provided, delete by user and service only
                            associationsToDelete.addAll(userRoleDestinationServiceRepository
                                    .findByUserUserIdAndServiceId(username, serviceId));
                        }
                    }
                } else {
                    // If no services are provided, consider deletion based on destination only
                    if (StringUtils.hasText(roleAssociation.getDestinationIdentifier())) {
                        // For example, an entry with no services and destination identifier "X"
                        // deletes the user's associations for X across all services.
                        Destination destination = destinationRepository
                                .findByIdentifier(roleAssociation.getDestinationIdentifier());
                        if (destination != null) {
                            String destinationId = destination.getId();
                            associationsToDelete.addAll(userRoleDestinationServiceRepository
                                    .findByUserUserIdAndDestinationId(username, destinationId));
                        } else {
                            log.warn("Destination with identifier {} not found. Skipping deletion.",
                                    roleAssociation.getDestinationIdentifier());
                        }
                    } else {
                        // If both services and destination are not provided, delete all associations for
                        // the user
                        associationsToDelete
                                .addAll(userRoleDestinationServiceRepository.findByUserUserId(username));
                    }
                }

                // If associations to delete were found, delete them
                if (!associationsToDelete.isEmpty()) {
                    // Only a non-empty batch is deleted and flushed; an empty result just logs
                    // that nothing was found.
                    userRoleDestinationServiceRepository.deleteAll(associationsToDelete);
                    userRoleDestinationServiceRepository.flush();
                    log.info("Removed {} role associations for user {} (role: {}).",
                            associationsToDelete.size(), username, roleAssociation.getRoleName());
                } else {
                    log.info("No role associations found to delete for user {} (role: {}).", username,
                            roleAssociation.getRoleName());
                }
            }
        }
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void deleteAllUserRoleAssociations(String username) {
        // This does the same work as the empty-roles branch of compensateUserRoleAssociations, in
        // its own REQUIRES_NEW transaction, with different log text.
        List<UserRoleDestinationService> allAssociations = userRoleDestinationServiceRepository
                .findByUserUserId(username);
        if (!allAssociations.isEmpty()) {
            userRoleDestinationServiceRepository.deleteAll(allAssociations);
            userRoleDestinationServiceRepository.flush();
            log.info("Deleted all ({} associations) role associations for user {}.", allAssociations.size(),
                    username);
        } else {
            log.info("No role associations found for user {}.", username);
        }
    }
}
