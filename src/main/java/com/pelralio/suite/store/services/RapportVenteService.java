package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.OutboxFinancialEmailPayload;
import com.pelralio.suite.store.dto.SendPdfStatsRequest;
import com.pelralio.suite.store.models.RapportVente;

import java.time.OffsetDateTime;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Sale reports; closing a report also prepares the financial summary email.
 */
public interface RapportVenteService {

    /**
     * Opens a new sale report.
     */
    RapportVente createRapportVente(RapportVente rapportVente);

    RapportVente updateRapportVente(RapportVente rapportVente);

    /**
     * Après le commit de la clôture : envoi async du PDF si l'option est activée.
     */
    void scheduleFinancialSummaryEmailAfterCommit(SendPdfStatsRequest request);

    /**
     * Clôture du rapport indissociable : PDF + sauvegarde MinIO + ligne Outbox saisis in-situ,
     * au sein de l'unique transaction {@code updateRapportVente}. Aucun envoi réseau inline.
     */
    OutboxFinancialEmailPayload prepareOutboxFinancialEmailPayload(SendPdfStatsRequest request);

    /**
     * The regressement flag chooses whether stock is rolled back when the report is deleted.
     */
    void deleteRapportVente(String rapportVenteId, Boolean regressement);

    Optional<RapportVente> findRapportVenteById(String rapportVenteId);

    /**
     * Technician ids arrive as one string; the dates bound the search.
     */
    Page<RapportVente> findAllRapportVentes(String keyword,
                                           String idTechniciens,
                                           OffsetDateTime startDate,
                                           OffsetDateTime endDate,
                                           Pageable pageable);

    Page<RapportVente> findAllRapportVentesByCreateDateBetween(OffsetDateTime startDate,
                                                               OffsetDateTime endDate,
                                                               String structureId,
                                                               Pageable pageable);

    /**
     * Returns the report the user still has open in the structure, if any.
     */
    Optional<RapportVente> findRapportVenteOuvertByUserId(String userId, String structureId);
}
