/*
 * Spring Data JPA repository for DestinationService, the link between a destination and a service
 * that carries a state and timestamps. It counts, lists, deletes and updates links by destination
 * and service identifiers. It also gathers the services reached through a parent destination's
 * children.
 */
package com.qualadex.onesait.segittur.repositories;

import com.qualadex.onesait.segittur.model.DestinationService;
import com.qualadex.onesait.segittur.model.Service;

import jakarta.transaction.Transactional;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface DestinationServiceRepository extends JpaRepository<DestinationService, String> {

    /**
     * Returns 0 when the destination is not linked to the service. Values above 1 are possible if
     * duplicate links exist.
     */
    @Query("select count(ds) from DestinationService ds where ds.destination.identifier= :destinationIdentifier and ds.service.identifier= :serviceIdentifier")
    long countByDestinationAndService(@Param("destinationIdentifier") String destinationIdentifier,
                                       @Param("serviceIdentifier") String serviceIdentifier);

    @Query("select ds from DestinationService ds where ds.destination.identifier= :destinationIdentifier")
    List<DestinationService> findByDestinationIdentifier(@Param("destinationIdentifier") String destinationIdentifier);

    /**
     * This query matches on destinationFather rather than destination.
     */
    @Query("select ds from DestinationService ds where ds.destinationFather.identifier= :destinationIdentifier")
    List<DestinationService> findByDestinationFatherIdentifier(@Param("destinationIdentifier") String destinationIdentifier);

    /**
     * Returns the number of rows deleted, which is 0 when no link matched.
     */
    @Transactional
    @Modifying
    @Query("delete from DestinationService ds where ds.destination.identifier= :destinationIdentifier and ds.service.identifier= :serviceIdentifier")
    int deleteByDestinationIdentifierAndServiceIdentifier(@Param("destinationIdentifier") String destinationIdentifier,
                                                           @Param("serviceIdentifier") String serviceIdentifier);

    /**
     * The caller supplies updateAt; it is not generated here. Returns the number of links updated,
     * which is 0 when none matched.
     */
    @Transactional
    @Modifying
    @Query("UPDATE DestinationService ds SET ds.state = :state, ds.updatedAt = :updateAt WHERE ds.destination.identifier = :destinationIdentifier AND ds.service.identifier = :serviceIdentifier")
    int updateServiceStatus(@Param("destinationIdentifier") String destinationIdentifier,
                            @Param("serviceIdentifier") String serviceIdentifier,
                            @Param("state") DestinationService.State state,
                            @Param("updateAt") Date updateAt);

    /**
     * Returns every service linked to at least one child of the parent, a union rather than an
     * intersection of the children's services. DISTINCT lists each service once.
     */
    @Query("SELECT DISTINCT ds.service " +
            "FROM DestinationService ds " +
            "JOIN DestinationMultiDestination dmd ON ds.destination.id = dmd.childDestination.id " +
            "WHERE dmd.parentDestination.identifier = :parentDestinationIdentifier")
    List<Service> findCommonServicesByParentDestination(@Param("parentDestinationIdentifier") String parentDestinationIdentifier);

}
