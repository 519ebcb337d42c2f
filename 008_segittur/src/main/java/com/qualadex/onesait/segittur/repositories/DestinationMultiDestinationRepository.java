/*
 * Spring Data JPA repository for the DestinationMultiDestination link rows, each of which ties a
 * parent destination to a child destination. Two bulk JPQL deletes remove links by parent, and two
 * queries read a parent's children, one of them narrowed to children linked to a given service.
 */
package com.qualadex.onesait.segittur.repositories;

import com.qualadex.onesait.segittur.model.Destination;
import com.qualadex.onesait.segittur.model.DestinationMultiDestination;

import jakarta.transaction.Transactional;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface DestinationMultiDestinationRepository extends JpaRepository<DestinationMultiDestination, String> {

    /**
     * Deletes only the links from this parent to the listed children and leaves its other links in
     * place. The JPQL bulk delete does not touch entities already loaded in the persistence
     * context.
     */
    @Transactional
    @Modifying
    @Query("DELETE FROM DestinationMultiDestination dmd WHERE dmd.parentDestination.identifier = :parentDestinationIdentifier AND dmd.childDestination.identifier IN :childDestinationIdentifiers")
    void deleteByParentAndChildren(@Param("parentDestinationIdentifier") String parentDestinationIdentifier,
            @Param("childDestinationIdentifiers") List<String> childDestinationIdentifiers);

    /**
     * Removes every child link of the parent in one statement. A parent with no links deletes
     * nothing.
     */
    @Transactional
    @Modifying
    @Query("DELETE FROM DestinationMultiDestination dmd WHERE dmd.parentDestination.identifier = :parentDestinationIdentifier")
    void deleteByParent(@Param("parentDestinationIdentifier") String parentDestinationIdentifier);

    /**
     * Returns children of the parent that have at least one DestinationService row for the
     * service. DISTINCT returns a child only once even when several of its service rows match.
     */
    @Query("SELECT DISTINCT dmd.childDestination " +
            "FROM DestinationMultiDestination dmd " +
            "JOIN DestinationService ds ON dmd.childDestination.id = ds.destination.id " +
            "WHERE ds.service.identifier = :serviceIdentifier " +
            "AND dmd.parentDestination.identifier = :parentDestinationIdentifier")
    List<Destination> findDestinationsByServiceAndParentDestination(
            @Param("serviceIdentifier") String serviceIdentifier,
            @Param("parentDestinationIdentifier") String parentDestinationIdentifier);

    /**
     * This query has no service filter and no DISTINCT, so a child is returned once for each link
     * row to this parent.
     */
    @Query("SELECT d.childDestination FROM DestinationMultiDestination d WHERE d.parentDestination.identifier = :parentIdentifier")
    List<Destination> findChildrenByParentIdentifier(@Param("parentIdentifier") String parentIdentifier);
}
