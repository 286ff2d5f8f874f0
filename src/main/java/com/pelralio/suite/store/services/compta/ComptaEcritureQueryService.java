package com.pelralio.suite.store.services.compta;

import com.pelralio.suite.store.models.compta.ComptaEcriture;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Lectures des écritures comptables d'une structure.
 */
public interface ComptaEcritureQueryService {

    Page<ComptaEcriture> findWithFilters(String structureId, String exerciceId, String statut, String typeJournal,
                                         String typeJournalConfigId, String compteId, OffsetDateTime dateDebut,
                                         OffsetDateTime dateFin, String filter, Pageable pageable);

    List<ComptaEcriture> getAllByExercice(String structureId, String exerciceId);

    List<ComptaEcriture> getBySaisie(String structureId, String saisieId);

    List<ComptaEcriture> getByCompte(String structureId, String exerciceId, String compteId);
}
