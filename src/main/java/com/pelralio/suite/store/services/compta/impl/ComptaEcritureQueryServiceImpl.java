package com.pelralio.suite.store.services.compta.impl;

import com.pelralio.suite.store.models.compta.ComptaEcriture;
import com.pelralio.suite.store.repositories.compta.ComptaEcritureRepository;
import com.pelralio.suite.store.repositories.compta.ComptaEcritureSpecifications;
import com.pelralio.suite.store.services.compta.ComptaEcritureQueryService;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Requêtes paginées et déléguées pour les écritures comptables.
 *
 * <ul>
 *   <li>{@link #findWithFilters} : listing paginé multi-critères avec recherche texte.</li>
 *   <li>{@link #getAllByExercice}, {@link #getBySaisie}, {@link #getByCompte} :
 *       accès simples non paginés.</li>
 * </ul>
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ComptaEcritureQueryServiceImpl implements ComptaEcritureQueryService {

    private final ComptaEcritureRepository ecritureRepository;

    // ── Requêtes paginées ─────────────────────────────────────────────────────

    /**
     * Liste paginée avec filtres multi-critères (Specification).
     * Un {@code filter} vide ou absent est transmis comme chaîne vide.
     */
    @Transactional(readOnly = true)
    @Override
    public Page<ComptaEcriture> findWithFilters(String structureId,
                                                String exerciceId,
                                                String statut,
                                                String typeJournal,
                                                String typeJournalConfigId,
                                                String compteId,
                                                OffsetDateTime dateDebut,
                                                OffsetDateTime dateFin,
                                                String filter,
                                                Pageable pageable) {
        // Blank or null text is normalised to an empty string and real text is trimmed, so the
        // specification receives a non-null filter in every case.
        String filterParam = (filter != null && !filter.isBlank()) ? filter.trim() : "";
        // Sorting and page size come entirely from the caller's Pageable; this method adds no
        // default order.
        return ecritureRepository.findAll(
                ComptaEcritureSpecifications.ecrituresFiltrees(
                        structureId, exerciceId, statut, typeJournal, typeJournalConfigId,
                        compteId, dateDebut, dateFin, filterParam),
                pageable);
    }

    // ── Accès non paginés ─────────────────────────────────────────────────────

    /** Toutes les écritures non supprimées d'un exercice (triées date + création). */
    @Transactional(readOnly = true)
    @Override
    public List<ComptaEcriture> getAllByExercice(String structureId, String exerciceId) {
        // Only lines with no deleteAt are returned, ordered by operation date and then creation
        // time, which keeps same-day lines in entry order.
        return ecritureRepository
                .findByStructureIdAndExerciceIdAndDeleteAtIsNullOrderByDateOperationAscCreateAtAsc(
                        structureId, exerciceId);
    }

    /** Lignes d'une saisie spécifique. */
    @Transactional(readOnly = true)
    @Override
    public List<ComptaEcriture> getBySaisie(String structureId, String saisieId) {
        // The structureId takes part in the query, so a saisieId from another structure returns an
        // empty list rather than its lines.
        return ecritureRepository
                .findBySaisieIdAndStructureIdAndDeleteAtIsNullOrderByCreateAtAsc(
                        saisieId, structureId);
    }

    /** Mouvements d'un compte comptable sur un exercice (10 000 au plus). */
    @Transactional(readOnly = true)
    @Override
    public List<ComptaEcriture> getByCompte(String structureId, String exerciceId, String compteId) {
        // Results are capped at the first 10 000 lines; anything beyond that is silently left out,
        // and the order is whatever the specification imposes, since the page request has no sort.
        return ecritureRepository.findAll(
                ComptaEcritureSpecifications.ecrituresFiltrees(
                        structureId, exerciceId, null, null, null, compteId, null, null, ""),
                PageRequest.of(0, 10_000))
                .getContent();
    }
}
