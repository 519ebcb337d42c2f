/*
 * Spring Data JPA repository for Service, with a lookup by identifier and one filtered query. The
 * filtered query loads active services together with their destination links.
 */
package com.qualadex.onesait.segittur.repositories;

import com.qualadex.onesait.segittur.model.Service;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ServiceRepository extends JpaRepository<Service, String> {

    Service findByIdentifier(String identifier);

    /**
     * Each filter is skipped when its list is null. When destinationIdentifiers is given, services
     * with no matching destination are excluded, and the fetched destinationServices hold only the
     * matching links. Only services with active = true are returned.
     */
    @Query("SELECT DISTINCT s FROM Service s\n"
            + "LEFT JOIN FETCH s.destinationServices ds\n"
            + "LEFT JOIN FETCH ds.destination d\n"
            + "WHERE (:serviceIdentifiers IS NULL OR s.identifier IN :serviceIdentifiers)\n"
            + "AND (:destinationIdentifiers IS NULL OR d.identifier IN :destinationIdentifiers)\n"
            + "AND s.active = true\n")
    List<Service> findAllFiltered(@Param("serviceIdentifiers") List<String> serviceIdentifiers,
                                  @Param("destinationIdentifiers") List<String> destinationIdentifiers);

}
