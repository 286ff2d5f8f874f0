package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.Addition;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Repository for the table bills (Addition) of the till.
 */
@Repository
public interface AdditionRepository extends JpaRepository<Addition, String> {

    /**
     * Returns empty both for unknown ids and for soft-deleted bills.
     */
    Optional<Addition> findByIdAndDeleteAtIsNull(String id);
}
