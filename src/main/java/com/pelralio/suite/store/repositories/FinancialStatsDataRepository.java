/*
 * Finders for FinancialStatsData by structure and apiObjet id, for one day or a date range; Spring
 * Data finds the interface without @Repository.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.FinancialStatsData;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

/** Stored daily financial figures. */
public interface FinancialStatsDataRepository extends JpaRepository<FinancialStatsData, String> {

    /**
     * Several live rows may share one statDate; the one updated last is returned.
     */
    Optional<FinancialStatsData> findFirstByStructureIdAndApiObjetIdAndStatDateAndDeleteAtIsNullOrderByUpdateAtDesc(
            String structureId, String apiObjetId, LocalDate statDate);

    /**
     * Both from and to are included.
     */
    List<FinancialStatsData> findByStructureIdAndApiObjetIdAndStatDateBetweenAndDeleteAtIsNull(
            String structureId, String apiObjetId, LocalDate from, LocalDate to);
}
