/*
 * Declares the contract for RapportApprovisionnement: create, update, delete with a regressement
 * flag, fetch by id, and two paged listings, one filtered by keyword, technicians, client, tache
 * and a date range, the other by structure within a date range.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.RapportApprovisionnement;

import java.time.OffsetDateTime;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface RapportApprovisionnementService {

    RapportApprovisionnement createRapportApprovisionnement(RapportApprovisionnement rapportApprovisionnement);

    RapportApprovisionnement updateRapportApprovisionnement(RapportApprovisionnement rapportApprovisionnement);

    /**
     * regressement is a boxed Boolean, so it can be null as well as true or false.
     */
    void deleteRapportApprovisionnement(String rapportApprovisionnementId, Boolean regressement);

    Optional<RapportApprovisionnement> findRapportApprovisionnementById(String rapportApprovisionnementId);

    /**
     * idTechniciens is a single String rather than a list, and this listing takes no structureId,
     * unlike the date-range listing below.
     */
    Page<RapportApprovisionnement> findAllRapportApprovisionnements(String keyword,
                                                                    String idTechniciens,
                                                                    String idClient,
                                                                    String idTache,
                                                                    OffsetDateTime startDate,
                                                                    OffsetDateTime endDate,
                                                                    Pageable pageable);

    Page<RapportApprovisionnement> findAllRapportApprovisionnementsByCreateDateBetween(OffsetDateTime startDate, OffsetDateTime endDate, String structureId, Pageable pageable);
}
