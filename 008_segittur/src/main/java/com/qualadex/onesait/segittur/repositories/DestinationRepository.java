/*
 * Spring Data JPA repository for Destination entities with derived finders, native and JPQL
 * lookups, and multi-criteria filter queries. The filter queries return only destination ids,
 * which keeps them free of fetch joins. The fetch-join queries load destinations by id or
 * identifier together with their services and parent and child relations in a single round trip.
 * Each DISTINCT collapses the duplicate rows produced by joining several collections.
 */
package com.qualadex.onesait.segittur.repositories;

import com.qualadex.onesait.segittur.model.Destination;

import jakarta.transaction.Transactional;

import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.Param;

/**
 * The JpaRepository and PagingAndSortingRepository entity type is Destination and the id type is
 * String.
 */
public interface DestinationRepository extends JpaRepository<Destination, String>, PagingAndSortingRepository<Destination, String> {

    /**
     * Returns null when no destination matches. Spring Data raises
     * IncorrectResultSizeDataAccessException if more than one matches.
     */
    Destination findByIdentifier(String identifier);

    Destination findByName(String name);

    /**
     * This native SQL runs on the DESTINO and DESTINO_MULTIDESTINO tables. The subquery turns the
     * parent identifier into its id. An unknown identifier yields an empty list, and a subquery
     * that returns several ids fails.
     */
    @Query(value = "SELECT child.identificador " +
            "FROM DESTINO child " +
            "JOIN DESTINO_MULTIDESTINO dmd ON child.id = dmd.destino_hijo " +
            "WHERE dmd.destino_padre = (SELECT id FROM DESTINO WHERE identificador = :identifier)", nativeQuery = true)
    List<String> findAllChildIdentifiers(@Param("identifier") String identifier);

    /**
     * Inactive services are filtered out row by row. For example, a destination with an active
     * service A and an inactive service B returns with only A in destinationServices. A
     * destination whose services are all inactive matches no row and comes back as null, and one
     * with no services passes through the s IS NULL branch.
     */
    @Query("""
            SELECT DISTINCT d FROM Destination d
            LEFT JOIN FETCH d.destinationServices ds
            LEFT JOIN FETCH ds.service s
            LEFT JOIN FETCH d.childRelations cr
            LEFT JOIN FETCH cr.childDestination cd
            LEFT JOIN FETCH d.parentRelations pr
            LEFT JOIN FETCH pr.parentDestination pd
            WHERE d.identifier = :identifier
            AND (s IS NULL OR s.active = true)
            """)
    Destination findByIdentifierWithRelations(@Param("identifier") String identifier);

    /**
     * Identifiers that match nothing are simply absent from the result, and the order of the
     * result is not specified.
     */
    List<Destination> findAllByIdentifierIn(List<String> identifiers);

    /**
     * Each filter is skipped when its parameter is null, so with all parameters null every id is
     * returned. groupingType selects aggregator (has children), grouped (is a child), notParent,
     * notChildren or unrelated (neither). Any other non-null value matches no row, and the same
     * holds for formState other than COMPLETO (formState = 100) or INCOMPLETO (below 100).
     * nameLike "sol" matches "Costa del Sol" case-insensitively. Date bounds are inclusive. A
     * sortBy other than nameAsc or nameDesc leaves both CASE terms null, so rows are ordered by id
     * alone.
     */
    @Query("SELECT DISTINCT d.id FROM Destination d "
            + "LEFT JOIN d.destinationServices ds "
            + "LEFT JOIN ds.service s "
            + "LEFT JOIN d.childRelations cr "
            + "LEFT JOIN cr.childDestination cd "
            + "LEFT JOIN d.parentRelations pr "
            + "LEFT JOIN pr.parentDestination pd "
            + "WHERE (:nameLike IS NULL OR LOWER(d.name) LIKE LOWER(CONCAT('%', :nameLike, '%'))) "
            + "AND (:groupingType IS NULL OR "
            + "    (:groupingType = 'aggregator' AND EXISTS (SELECT 1 FROM DestinationMultiDestination dmd WHERE dmd.parentDestination = d))"
            + "     OR (:groupingType = 'grouped' AND EXISTS (SELECT 1 FROM DestinationMultiDestination dmd WHERE dmd.childDestination = d))"
            + "     OR (:groupingType = 'notParent' AND NOT EXISTS (SELECT 1 FROM DestinationMultiDestination dmd WHERE dmd.parentDestination = d))"
            + "     OR (:groupingType = 'notChildren' AND NOT EXISTS (SELECT 1 FROM DestinationMultiDestination dmd WHERE dmd.childDestination = d))"
            + "     OR (:groupingType = 'unrelated' AND NOT EXISTS (SELECT 1 FROM DestinationMultiDestination dmd WHERE dmd.parentDestination = d OR dmd.childDestination = d))"
            + ") "
            + "AND (:supraregional IS NULL OR d.supraregional = :supraregional) "
            + "AND (:autonomousCommunity IS NULL OR d.autonomousCommunity = :autonomousCommunity) "
            + "AND (:typeDestination IS NULL OR d.typeDestination = :typeDestination) "
            + "AND (:provinces IS NULL OR d.province IN :provinces) "
            + "AND (:serviceIdentifiers IS NULL OR EXISTS (SELECT 1 FROM DestinationService ds WHERE ds.destination = d AND ds.service.identifier IN :serviceIdentifiers)) "
            + "AND (:hasServices IS NULL OR "
                        + "     (:hasServices = true AND EXISTS (SELECT 1 FROM DestinationService ds WHERE ds.destination = d)) "
                        + "     OR (:hasServices = false AND NOT EXISTS (SELECT 1 FROM DestinationService ds WHERE ds.destination = d)) "
            + ") "
            + "AND (:isSelfManagement IS NULL OR d.selfManagement = :isSelfManagement) " +
              "AND (:dtiNetwork IS NULL OR d.dtiNetwork = :dtiNetwork) " +
            "AND (:formState IS NULL OR "
                        + "     (:formState = 'COMPLETO' AND d.formState = 100)"
                        + "     OR (:formState = 'INCOMPLETO' AND d.formState < 100)"
            + ") "
            + "AND (:state IS NULL OR :state = d.state) "
               + "AND (:createdAtFrom IS NULL OR d.createdAt >= :createdAtFrom) "
               + "AND (:createdAtTo IS NULL OR d.createdAt <= :createdAtTo) "
               + "AND (:updatedAtFrom IS NULL OR d.updatedAt >= :updatedAtFrom) "
               + "AND (:updatedAtTo IS NULL OR d.updatedAt <= :updatedAtTo) "
            + "ORDER BY CASE WHEN :sortBy = 'nameAsc' THEN d.name END ASC, "
            + "CASE WHEN :sortBy = 'nameDesc' THEN d.name END DESC, "
            + "d.id ASC")
    Page<String> findDestinationIdsWithFilterAndSort(
            @Param("nameLike") String nameLike,
            @Param("typeDestination") String typeDestination,
            @Param("groupingType") String groupingType,
            @Param("supraregional") Boolean supraregional,
            @Param("autonomousCommunity") String autonomousCommunity,
            @Param("provinces") List<String> provinces,
            @Param("serviceIdentifiers") List<String> serviceIdentifiers,
            @Param("hasServices") Boolean hasServices,
            @Param("isSelfManagement") Boolean isSelfManagement,
            @Param("dtiNetwork") Boolean dtiNetwork,
            @Param("formState") String formState,
            @Param("state") Destination.State state,
            @Param("createdAtFrom") Date createdAtFrom,
            @Param("createdAtTo") Date createdAtTo,
            @Param("updatedAtFrom") Date updatedAtFrom,
            @Param("updatedAtTo") Date updatedAtTo,
            @Param("sortBy") String sortBy,
            Pageable pageable);

    /**
     * The result is sorted by name ascending whatever the order of ids. This fetch-join query can
     * load the full entities behind a page of ids.
     */
    @Query("SELECT DISTINCT d FROM Destination d "
            + "LEFT JOIN FETCH d.destinationServices ds "
            + "LEFT JOIN FETCH ds.service s "
            + "LEFT JOIN FETCH d.childRelations cr "
            + "LEFT JOIN FETCH cr.childDestination cd "
            + "LEFT JOIN FETCH d.parentRelations pr "
            + "LEFT JOIN FETCH pr.parentDestination pd "
            + "WHERE d.id IN :ids "
            + "ORDER BY d.name ASC")
    List<Destination> findDestinationsByIdsWithRelations(@Param("ids") List<String> ids);

    /**
     * Uses the same filters and ordering as findDestinationIdsWithFilterAndSort but returns every
     * matching id with no page limit. When a filter changes, it must change in both queries or
     * they will disagree.
     */
    @Query("SELECT DISTINCT d.id FROM Destination d "
            + "LEFT JOIN d.destinationServices ds "
            + "LEFT JOIN ds.service s "
            + "LEFT JOIN d.childRelations cr "
            + "LEFT JOIN cr.childDestination cd "
            + "LEFT JOIN d.parentRelations pr "
            + "LEFT JOIN pr.parentDestination pd "
            + "WHERE (:nameLike IS NULL OR LOWER(d.name) LIKE LOWER(CONCAT('%', :nameLike, '%'))) "
            + "AND (:groupingType IS NULL OR "
            + "    (:groupingType = 'aggregator' AND EXISTS (SELECT 1 FROM DestinationMultiDestination dmd WHERE dmd.parentDestination = d))"
            + "     OR (:groupingType = 'grouped' AND EXISTS (SELECT 1 FROM DestinationMultiDestination dmd WHERE dmd.childDestination = d))"
            + "     OR (:groupingType = 'notParent' AND  NOT EXISTS (SELECT 1 FROM DestinationMultiDestination dmd WHERE dmd.parentDestination = d))"
            + "     OR (:groupingType = 'notChildren' AND NOT EXISTS (SELECT 1 FROM DestinationMultiDestination dmd WHERE dmd.childDestination = d))"
            + "     OR (:groupingType = 'unrelated' AND NOT EXISTS (SELECT 1 FROM DestinationMultiDestination dmd WHERE dmd.parentDestination = d OR dmd.childDestination = d))"
            + ") "
            + "AND (:supraregional IS NULL OR d.supraregional = :supraregional) "
            + "AND (:autonomousCommunity IS NULL OR d.autonomousCommunity = :autonomousCommunity) "
            + "AND (:typeDestination IS NULL OR d.typeDestination = :typeDestination) "
            + "AND (:provinces IS NULL OR d.province IN :provinces) "
            + "AND (:serviceIdentifiers IS NULL OR EXISTS (SELECT 1 FROM DestinationService ds WHERE ds.destination = d AND ds.service.identifier IN :serviceIdentifiers)) "
            + "AND (:hasServices IS NULL OR "
            + "     (:hasServices = true AND EXISTS (SELECT 1 FROM DestinationService ds WHERE ds.destination = d)) "
            + "     OR (:hasServices = false AND NOT EXISTS (SELECT 1 FROM DestinationService ds WHERE ds.destination = d)) "
            + ") "
            + "AND (:isSelfManagement IS NULL OR d.selfManagement = :isSelfManagement) " +
            "AND (:dtiNetwork IS NULL OR d.dtiNetwork = :dtiNetwork) " +
            "AND (:formState IS NULL OR "
            + "     (:formState = 'COMPLETO' AND d.formState = 100)"
            + "     OR (:formState = 'INCOMPLETO' AND d.formState < 100)"
            + ") "
            + "AND (:state IS NULL OR :state = d.state) "
            + "AND (:createdAtFrom IS NULL OR d.createdAt >= :createdAtFrom) "
            + "AND (:createdAtTo IS NULL OR d.createdAt <= :createdAtTo) "
            + "AND (:updatedAtFrom IS NULL OR d.updatedAt >= :updatedAtFrom) "
            + "AND (:updatedAtTo IS NULL OR d.updatedAt <= :updatedAtTo) "
            + "ORDER BY CASE WHEN :sortBy = 'nameAsc' THEN d.name END ASC, "
            + "CASE WHEN :sortBy = 'nameDesc' THEN d.name END DESC, " +
            "d.id ASC")
    List<String> findDestinationIdsFilteredWithoutPagination(
            @Param("nameLike") String nameLike,
            @Param("typeDestination") String typeDestination,
            @Param("groupingType") String groupingType,
            @Param("supraregional") Boolean supraregional,
            @Param("autonomousCommunity") String autonomousCommunity,
            @Param("provinces") List<String> provinces,
            @Param("serviceIdentifiers") List<String> serviceIdentifiers,
            @Param("hasServices") Boolean hasServices,
            @Param("isSelfManagement") Boolean isSelfManagement,
            @Param("dtiNetwork") Boolean dtiNetwork,
            @Param("formState") String formState,
            @Param("state") Destination.State state,
            @Param("createdAtFrom") Date createdAtFrom,
            @Param("createdAtTo") Date createdAtTo,
            @Param("updatedAtFrom") Date updatedAtFrom,
            @Param("updatedAtTo") Date updatedAtTo,
            @Param("sortBy") String sortBy);

    /**
     * Same fetch-join load as findDestinationsByIdsWithRelations, but without ORDER BY, so the
     * order of the result is not specified.
     */
    @Query("SELECT DISTINCT d FROM Destination d " +
            "LEFT JOIN FETCH d.destinationServices ds " +
            "LEFT JOIN FETCH ds.service s " +
            "LEFT JOIN FETCH d.childRelations cr " +
            "LEFT JOIN FETCH cr.childDestination cd " +
            "LEFT JOIN FETCH d.parentRelations pr " +
            "LEFT JOIN FETCH pr.parentDestination pd " +
            "WHERE d.id IN :ids")
    List<Destination> findDestinationsWithRelationsByIds(
            @Param("ids") List<String> ids
    );

    /**
     * Restricts to the given identifiers and then applies an optional case-insensitive name
     * substring filter. sortBy follows the same nameAsc, nameDesc or id-only fallback rules as the
     * id queries.
     */
    @Query("SELECT DISTINCT d FROM Destination d " +
            "LEFT JOIN FETCH d.destinationServices ds " +
            "LEFT JOIN FETCH ds.service s " +
            "LEFT JOIN FETCH d.childRelations cr " +
            "LEFT JOIN FETCH cr.childDestination cd " +
            "LEFT JOIN FETCH d.parentRelations pr " +
            "LEFT JOIN FETCH pr.parentDestination pd " +
            "WHERE d.identifier IN :destinationIdentifiers " +
            "AND (:nameLike IS NULL OR LOWER(d.name) LIKE LOWER(CONCAT('%', :nameLike, '%'))) " +
            "ORDER BY CASE WHEN :sortBy = 'nameAsc' THEN d.name END ASC, " +
            "CASE WHEN :sortBy = 'nameDesc' THEN d.name END DESC, " +
            "d.id ASC")
    Page<Destination> findDestinationsWithRelationsByIdentifierWithFilters(
            @Param("destinationIdentifiers") List<String> destinationIdentifiers,
            @Param("nameLike") String nameLike,
            @Param("sortBy") String sortBy,
            Pageable pageable
    );

    /**
     * The inner joins keep only destinations linked to the service. startDate and endDate bound
     * when the link was created (ds.createdAt), not the destination. Without DISTINCT, a
     * destination linked to the service more than once appears once per link.
     */
    @Query("SELECT d FROM Destination d " +
            "INNER JOIN d.destinationServices ds " +
            "INNER JOIN ds.service s " +
            "WHERE s.identifier = :serviceIdentifier " +
            "AND (:nameLike IS NULL OR LOWER(d.name) LIKE LOWER(CONCAT('%', :nameLike, '%'))) " +
            "AND (:autonomousCommunity IS NULL OR d.autonomousCommunity = :autonomousCommunity) " +
            "AND (:provinces IS NULL OR d.province IN :provinces) " +
            "AND (:startDate IS NULL OR ds.createdAt >= :startDate) " +
            "AND (:endDate IS NULL OR ds.createdAt <= :endDate) " +
            "ORDER BY CASE WHEN :sortBy = 'nameAsc' THEN d.name END ASC, " +
            "CASE WHEN :sortBy = 'nameDesc' THEN d.name END DESC, " +
            "d.id ASC")
    Page<Destination> findDestinationByServiceWithPagination(
            @Param("serviceIdentifier") String serviceIdentifier,
            @Param("nameLike") String nameLike,
            @Param("autonomousCommunity") String autonomousCommunity,
            @Param("provinces") List<String> provinces,
            @Param("startDate") Date startDate,
            @Param("endDate") Date endDate,
            @Param("sortBy") String sortBy,
            Pageable pageable
    );

    /**
     * Returns the destinations whose parentManager has this identifier, or an empty list.
     */
    @Query("SELECT d FROM Destination d WHERE d.parentManager.identifier = :parentManagerIdentifier")
    List<Destination> findAllByParentManagerIdentifier(@Param("parentManagerIdentifier") String parentManagerIdentifier);

    /**
     * This JPQL bulk delete does not apply entity cascades or lifecycle callbacks and does not
     * update entities already loaded.
     */
    @Transactional
    @Modifying
    @Query("DELETE FROM Destination d WHERE d.identifier = :destinationIdentifier")
    void deleteByDestinationIdentifier(@Param("destinationIdentifier") String destinationIdentifier);

}
