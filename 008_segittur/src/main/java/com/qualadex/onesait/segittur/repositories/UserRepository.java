/*
 * Spring Data JPA repository for User, with derived lookups and counts by userId and email. It
 * also has JpaSpecificationExecutor for dynamic criteria queries.
 */
package com.qualadex.onesait.segittur.repositories;

import com.qualadex.onesait.segittur.model.User;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface UserRepository extends JpaRepository<User,String>, JpaSpecificationExecutor<User> {

    /**
     * Paged substring match on userId, built as a LIKE with wildcards on both sides.
     */
    Page<User> findByUserIdContaining(String userId, Pageable pageable);
    User findByUserId(String userId);
    Page<User> findByEmailContaining(String email, Pageable pageable);
    /**
     * Count of users with exactly this userId, where 0 means the userId is unused.
     */
    long countByUserId(String userId);
    long countByEmail(String email);
    /**
     * Returns null when no user has the email, and fails if several do.
     */
    User findByEmail(String email);

}
