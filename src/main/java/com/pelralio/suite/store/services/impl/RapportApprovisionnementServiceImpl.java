/*
 * Creates, edits, soft-deletes and searches supply reports belonging to a structure. Creation
 * fills each lot's missing structure, api-object and employer ids from the report before one save.
 * An update changes only the title, file URL and supplier fields of a live report. Deletion stamps
 * delete_at on the report and its lots and can then ask MouvementStockService to recompute stock
 * for the affected equipements. Lookups by id ignore soft-deleted reports.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.HistoriqueApprov;
import com.pelralio.suite.store.models.RapportApprovisionnement;
import com.pelralio.suite.store.repositories.RapportApprovisionnementRepository;
import com.pelralio.suite.store.services.MouvementStockService;
import com.pelralio.suite.store.services.RapportApprovisionnementService;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Supply reports; the lots of a report (listApprovisionnement) are saved and deleted with it.
 */
@Service
public class RapportApprovisionnementServiceImpl implements RapportApprovisionnementService {

    @Autowired
    private RapportApprovisionnementRepository rapportApprovisionnementRepository;

    @Autowired
    @Lazy
    private MouvementStockService mouvementStockService;

    @Override
    @Transactional
    public RapportApprovisionnement createRapportApprovisionnement(RapportApprovisionnement rapport) {
        // A null report or a missing structure id fails with IllegalArgumentException before any
        // lot is modified.
        if (rapport == null) {
            throw new IllegalArgumentException("Les informations du rapport d'approvisionnement sont requises");
        }
        if (rapport.getStructureId() == null || rapport.getStructureId().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        // Nulls are filtered out and the rest is copied into a new ArrayList, so the entity holds
        // its own mutable list. The lot objects are the caller's and are modified in place.
        List<HistoriqueApprov> lots = rapport.getListApprovisionnement() != null
                ? new ArrayList<>(rapport.getListApprovisionnement().stream().filter(Objects::nonNull).toList())
                : new ArrayList<>();
        // Each lot belongs to the report's structure unless it names its own.
        for (HistoriqueApprov lot : lots) {
            if (lot.getStructureId() == null || lot.getStructureId().isEmpty()) {
                lot.setStructureId(rapport.getStructureId());
            }
            // Example: for a report with userId u1, a lot with an empty employerId is saved with
            // employerId u1, while a lot that names its own employer keeps it.
            if (lot.getApiObjetId() == null || lot.getApiObjetId().isEmpty()) {
                lot.setApiObjetId(rapport.getApiObjetId());
            }
            if (lot.getEmployerId() == null || lot.getEmployerId().isEmpty()) {
                lot.setEmployerId(rapport.getUserId());
            }
        }
        // The cleaned list replaces the original, so the single save below writes the lots with
        // the report.
        rapport.setListApprovisionnement(lots);
        return rapportApprovisionnementRepository.save(rapport);
    }

    @Override
    @Transactional
    public RapportApprovisionnement updateRapportApprovisionnement(RapportApprovisionnement rapport) {
        if (rapport == null || rapport.getId() == null || rapport.getId().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du rapport d'approvisionnement est requis pour la mise à jour");
        }
        // A report that is already soft-deleted counts as absent and raises
        // EntityNotFoundException.
        RapportApprovisionnement existing = rapportApprovisionnementRepository.findByIdAndDeleteAtIsNull(rapport.getId())
                .orElseThrow(() -> new EntityNotFoundException(
                        "Rapport d'approvisionnement introuvable avec l'identifiant: " + rapport.getId()));
        // Only the descriptive fields change; the lots stay those recorded with the movements.
        if (rapport.getTitre() != null) {
            // A null field leaves the stored value unchanged, so this method can never clear a
            // field to null; an empty string does overwrite it.
            existing.setTitre(rapport.getTitre());
        }
        if (rapport.getFileUrl() != null) {
            existing.setFileUrl(rapport.getFileUrl());
        }
        if (rapport.getFournisseur() != null) {
            existing.setFournisseur(rapport.getFournisseur());
        }
        if (rapport.getFournisseurId() != null) {
            existing.setFournisseurId(rapport.getFournisseurId());
        }
        // updateAt is refreshed even when no field changed.
        existing.setUpdateAt(OffsetDateTime.now());
        return rapportApprovisionnementRepository.save(existing);
    }

    @Override
    @Transactional
    public void deleteRapportApprovisionnement(String rapportApprovisionnementId, Boolean regressement) {
        if (rapportApprovisionnementId == null || rapportApprovisionnementId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du rapport d'approvisionnement est requis");
        }
        RapportApprovisionnement rapport = rapportApprovisionnementRepository.findByIdAndDeleteAtIsNull(rapportApprovisionnementId)
                .orElseThrow(() -> new EntityNotFoundException(
                        "Rapport d'approvisionnement introuvable avec l'identifiant: " + rapportApprovisionnementId));
        // One instant marks the report and every lot deleted with it.
        OffsetDateTime now = OffsetDateTime.now();
        List<String> equipementIds = new ArrayList<>();
        if (rapport.getListApprovisionnement() != null) {
            for (HistoriqueApprov lot : rapport.getListApprovisionnement()) {
                // Lots that were already deleted keep their earlier delete_at.
                if (lot.getDeleteAt() == null) {
                    lot.setDeleteAt(now);
                }
                // Collects distinct equipement ids in first-seen order and skips null or empty
                // ones: lots on e1, e2 and e1 give [e1, e2].
                if (lot.getEquipementId() != null && !lot.getEquipementId().isEmpty()
                        && !equipementIds.contains(lot.getEquipementId())) {
                    equipementIds.add(lot.getEquipementId());
                }
            }
        }
        rapport.setDeleteAt(now);
        // The report is saved as deleted before the stock recompute, inside the same transaction.
        rapportApprovisionnementRepository.save(rapport);

        // Stock is recomputed from the live movements for the equipements of the report.
        if (Boolean.TRUE.equals(regressement) && !equipementIds.isEmpty()
                && rapport.getStructureId() != null && !rapport.getStructureId().isEmpty()) {
            // This runs only when regressement is TRUE, with null counting as no, when at least
            // one equipement was collected and the report has a structure. The third argument is
            // always false.
            mouvementStockService.regressement(rapport.getStructureId(), equipementIds, false);
        }
    }

    @Override
    public Optional<RapportApprovisionnement> findRapportApprovisionnementById(String rapportApprovisionnementId) {
        // A missing id returns empty instead of throwing, unlike the write methods.
        if (rapportApprovisionnementId == null || rapportApprovisionnementId.isEmpty()) {
            return Optional.empty();
        }
        return rapportApprovisionnementRepository.findByIdAndDeleteAtIsNull(rapportApprovisionnementId);
    }

    /**
     * keyword searches title, author and supplier; idTechniciens is the author (user_id), idClient
     * the supplier (fournisseur_id) and idTache the structure the reports belong to.
     */
    @Override
    public Page<RapportApprovisionnement> findAllRapportApprovisionnements(String keyword, String idTechniciens,
            String idClient, String idTache, OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable) {
        // Only the structure id is checked here, and the other filters reach the repository as
        // given.
        if (idTache == null || idTache.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        // The keyword is trimmed, and a blank keyword becomes null: "  abc " searches for "abc".
        String filter = keyword != null && !keyword.trim().isEmpty() ? keyword.trim() : null;
        // The repository takes its arguments in a different order: structure, keyword, supplier,
        // then author, then dates.
        return rapportApprovisionnementRepository.findAllRapportApprovisionnements(idTache, filter, idClient,
                idTechniciens, startDate, endDate, pageable);
    }

    @Override
    public Page<RapportApprovisionnement> findAllRapportApprovisionnementsByCreateDateBetween(OffsetDateTime startDate,
            OffsetDateTime endDate, String structureId, Pageable pageable) {
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        // Unlike the general search, this query requires both dates.
        if (startDate == null || endDate == null) {
            throw new IllegalArgumentException("Les dates de début et de fin sont requises");
        }
        return rapportApprovisionnementRepository.findAllRapportApprovisionnementsByCreateDateBetween(startDate, endDate,
                structureId, pageable);
    }
}
