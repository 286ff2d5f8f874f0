package com.pelralio.suite.store.services.compta;

import com.pelralio.suite.store.models.compta.ComptaTypeJournal;
import com.pelralio.suite.store.models.compta.TypeJournalConfig;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Journaux comptables d'une structure; les erreurs de saisie lèvent IllegalArgumentException.
 */
public interface TypeJournalConfigService {

    TypeJournalConfig create(String structureId, TypeJournalConfig journal);

    TypeJournalConfig update(String structureId, String id, TypeJournalConfig data);

    void delete(String structureId, String id);

    TypeJournalConfig getById(String structureId, String id);

    Page<TypeJournalConfig> getAll(String structureId, String filter, Pageable pageable);

    List<TypeJournalConfig> getAllList(String structureId);

    List<TypeJournalConfig> findByCategorie(String structureId, ComptaTypeJournal categorie);

    List<TypeJournalConfig> findActifs(String structureId);

    void validateJournal(String structureId, TypeJournalConfig journal);

    void validateJournalForUpdate(String structureId, String id, TypeJournalConfig journal);

    void assertExists(String structureId, String id);

    ComptaTypeJournal getCategorieById(String structureId, String typeJournalConfigId);

    void initJournauxDefaut(String structureId);
}
