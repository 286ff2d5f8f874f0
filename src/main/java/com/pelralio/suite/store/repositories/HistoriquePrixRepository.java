/*
 * Finders over HistoriquePrix entries that always filter by structure id and skip soft-deleted
 * rows. The Specification executor allows other filters to be passed in.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.HistoriquePrix;

import java.time.OffsetDateTime;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

/**
 * Price history rows; the finders skip soft-deleted rows.
 */
@Repository
public interface HistoriquePrixRepository
        extends JpaRepository<HistoriquePrix, String>, JpaSpecificationExecutor<HistoriquePrix> {

    /**
     * The structure id is part of the match, so an id from another structure gives an empty
     * Optional.
     */
    Optional<HistoriquePrix> findByIdAndStructureIdAndDeleteAtIsNull(String id, String structureId);

    /** Latest entry of the equipement first; callers pass a one-element page. */
    Page<HistoriquePrix> findFirstByEquipementIdAndStructureIdAndDeleteAtIsNullOrderByCreateAtDesc(
            String equipementId, String structureId, Pageable pageable);

    /** Both dates are inclusive. */
    Page<HistoriquePrix> findAllByEquipementIdAndStructureIdAndDeleteAtIsNullAndCreateAtBetween(
            String equipementId, String structureId, OffsetDateTime startDate, OffsetDateTime endDate,
            Pageable pageable);
}
