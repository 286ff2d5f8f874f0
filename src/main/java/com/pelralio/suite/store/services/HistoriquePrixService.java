/*
 * Declares the contract for HistoriquePrix entries: create, update, delete by id, two single-entry
 * lookups, and two paged queries bounded by a start and end date, one for an equipement within a
 * structure, the other across a structure narrowed by a list of equipement ids and a search term.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.HistoriquePrix;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface HistoriquePrixService {

    HistoriquePrix createHistoriquePrix(HistoriquePrix historiquePrix);

    HistoriquePrix updateHistoriquePrix(HistoriquePrix historiquePrix);

    void deleteHistoriquePrix(String historiquePrixId);

    /**
     * Fetching one entry needs both its own id and the equipement id, so callers must already know
     * the owning equipement.
     */
    Optional<HistoriquePrix> getHistoriquePrixById(String historiquePrixId, String equipementId);

    Optional<HistoriquePrix> findHistoriquePrixByEquipementId(String equipementId, String structureId);

    Page<HistoriquePrix> findAllHistoriquePrixByEquipementIdAndStructureId(String equipementId, String structureId, OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable);

    Page<HistoriquePrix> findAllHistoriquePrixByStructureId(String structureId, OffsetDateTime startDate, OffsetDateTime endDate, List<String> equipementIds, String search, Pageable pageable);

}
