/*
 * Manages the journal configurations of each structure. Reads go through repository queries keyed
 * by structure id, and most of them also require a null deletion timestamp. create and update
 * first check the name, the category and that the name is unique among live journals, then save.
 * delete only stamps the deletion time. Every public method except the two validate methods starts
 * by rejecting a null or blank structure id.
 */
package com.pelralio.suite.store.services.compta.impl;

import com.pelralio.suite.store.models.compta.ComptaTypeJournal;
import com.pelralio.suite.store.models.compta.TypeJournalConfig;
import com.pelralio.suite.store.repositories.compta.TypeJournalConfigRepository;
import com.pelralio.suite.store.services.compta.TypeJournalConfigService;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class TypeJournalConfigServiceImpl implements TypeJournalConfigService {

    /**
     * The only collaborator: every read, existence check and save goes through this repository.
     */
    private final TypeJournalConfigRepository repository;

    // =========================================================================
    // CRUD
    // =========================================================================

    @Override
    @Transactional
    public TypeJournalConfig create(String structureId, TypeJournalConfig journal) {
        requireStructureId(structureId);
        // The structure id comes from the argument and overwrites any value in the payload, so the
        // uniqueness check and the saved row both use the caller's structure.
        journal.setStructureId(structureId);
        validateJournal(structureId, journal);
        // The trim is safe only because validation already rejected a null or blank name.
        journal.setNom(journal.getNom().trim());

        // Only a missing flag defaults to active; an explicit false is kept.
        if (journal.getActif() == null) {
            journal.setActif(true);
        }
        // Clearing the timestamp means a payload that carries a deletion date cannot create a row
        // that is already soft-deleted.
        journal.setDeleteAt(null);

        TypeJournalConfig saved = repository.save(journal);
        log.info("[Journal] '{}' ({}) créé pour structure {}", saved.getNom(), saved.getCategorie(), structureId);
        return saved;
    }

    @Override
    @Transactional
    public TypeJournalConfig update(String structureId, String id, TypeJournalConfig data) {
        requireStructureId(structureId);
        // getById throws for an unknown id, a soft-deleted row or a row of another structure, so
        // update only changes live journals of this structure.
        TypeJournalConfig existing = getById(structureId, id);

        // Partial update: null fields are left unchanged, and a blank name is ignored rather than
        // rejected. For example, data {nom:"  ", actif:false} keeps the old name and deactivates
        // the journal.
        if (data.getNom() != null && !data.getNom().isBlank())
            existing.setNom(data.getNom().trim());
        if (data.getCategorie() != null)
            existing.setCategorie(data.getCategorie());
        if (data.getActif() != null)
            existing.setActif(data.getActif());

        // The merged entity is validated after the changes are applied. Its own id is excluded
        // from the uniqueness check, so saving a journal under its current name does not clash
        // with itself.
        validateJournalForUpdate(structureId, id, existing);

        TypeJournalConfig saved = repository.save(existing);
        log.info("[Journal] '{}' ({}) mis à jour pour structure {}", saved.getNom(), saved.getCategorie(), structureId);
        return saved;
    }

    @Override
    @Transactional
    public void delete(String structureId, String id) {
        requireStructureId(structureId);
        TypeJournalConfig journal = getById(structureId, id);
        // Soft delete: the row stays, later getById calls throw, and its name can be reused
        // because uniqueness checks ignore deleted rows.
        journal.setDeleteAt(OffsetDateTime.now());
        repository.save(journal);
        log.info("[Journal] '{}' supprimé (soft) pour structure {}", journal.getNom(), structureId);
    }

    // =========================================================================
    // LECTURE
    // =========================================================================

    @Override
    @Transactional(readOnly = true)
    public TypeJournalConfig getById(String structureId, String id) {
        requireStructureId(structureId);
        // An absent row becomes an IllegalArgumentException, so callers never get null.
        return repository.findByIdAndStructureIdAndDeleteAtIsNull(id, structureId)
                .orElseThrow(() -> new IllegalArgumentException(
                        "Journal introuvable [id=" + id + ", structure=" + structureId + "]"));
    }

    @Override
    @Transactional(readOnly = true)
    public Page<TypeJournalConfig> getAll(String structureId, String filter, Pageable pageable) {
        requireStructureId(structureId);
        // A blank filter is passed to the query as null; any other filter is trimmed first.
        String f = (filter != null && !filter.isBlank()) ? filter.trim() : null;
        return repository.findByStructureIdAndFilter(structureId, f, pageable);
    }

    @Override
    @Transactional(readOnly = true)
    public List<TypeJournalConfig> getAllList(String structureId) {
        requireStructureId(structureId);
        // Inactive journals are included; only soft-deleted ones are excluded. The list is sorted
        // by name.
        return repository.findByStructureIdAndDeleteAtIsNullOrderByNomAsc(structureId);
    }

    @Override
    @Transactional(readOnly = true)
    public List<TypeJournalConfig> findByCategorie(String structureId, ComptaTypeJournal categorie) {
        requireStructureId(structureId);
        if (categorie == null)
            throw new IllegalArgumentException("La catégorie est requise");
        return repository.findByCategorieAndStructureIdAndDeleteAtIsNullOrderByNomAsc(categorie, structureId);
    }

    @Override
    @Transactional(readOnly = true)
    public List<TypeJournalConfig> findActifs(String structureId) {
        requireStructureId(structureId);
        // Unlike getAllList, this leaves out journals whose active flag is false.
        return repository.findByStructureIdAndActifTrueAndDeleteAtIsNullOrderByNomAsc(structureId);
    }

    // =========================================================================
    // VALIDATIONS
    // =========================================================================

    @Override
    public void validateJournal(String structureId, TypeJournalConfig journal) {
        // No structure id check is made here. The name is checked before the category, and both
        // before the repository call, so the trim in the uniqueness query never sees a null name.
        assertNomValide(journal);
        assertCategorieValide(journal);
        // The uniqueness check is case-insensitive and ignores soft-deleted rows, so "Ventes"
        // clashes with a live "ventes" but not with a deleted one. The name is trimmed for the
        // check, and create stores the trimmed value.
        if (repository.existsByNomIgnoreCaseAndStructureIdAndDeleteAtIsNull(journal.getNom().trim(), structureId)) {
            throw new IllegalArgumentException(
                    "Un journal avec le nom '" + journal.getNom() + "' existe déjà dans cette structure");
        }
    }

    @Override
    public void validateJournalForUpdate(String structureId, String id, TypeJournalConfig journal) {
        assertNomValide(journal);
        assertCategorieValide(journal);
        // The row with the given id is excluded, so renaming "Ventes" to "VENTES" on that same
        // journal passes, while another live "ventes" in the structure fails.
        if (repository.existsByNomIgnoreCaseAndStructureIdAndIdNotAndDeleteAtIsNull(
                journal.getNom().trim(), structureId, id)) {
            throw new IllegalArgumentException(
                    "Un autre journal avec le nom '" + journal.getNom() + "' existe déjà dans cette structure");
        }
    }

    @Override
    public void assertExists(String structureId, String id) {
        requireStructureId(structureId);
        // This is only an existence query; the entity is not loaded.
        if (!repository.existsByIdAndStructureIdAndDeleteAtIsNull(id, structureId)) {
            throw new IllegalArgumentException("Journal introuvable [id=" + id + "]");
        }
    }

    // =========================================================================
    // UTILITAIRES
    // =========================================================================

    @Override
    @Transactional(readOnly = true)
    public ComptaTypeJournal getCategorieById(String structureId, String typeJournalConfigId) {
        // A null or blank id returns null instead of throwing, but an id that matches no live
        // journal still throws through getById.
        if (typeJournalConfigId == null || typeJournalConfigId.isBlank())
            return null;
        return getById(structureId, typeJournalConfigId).getCategorie();
    }

    // =========================================================================
    // INITIALISATION
    // =========================================================================

    @Override
    @Transactional
    public void initJournauxDefaut(String structureId) {
        requireStructureId(structureId);

        // Defaults are skipped when any live journal exists, even a single custom one. If every
        // journal was soft-deleted, a new call creates the full default set again.
        if (repository.existsByStructureIdAndDeleteAtIsNull(structureId)) {
            log.info("[Journal] Déjà initialisés pour structure {}", structureId);
            return;
        }

        // One journal is saved per enum constant, named by its label. These bypass
        // validateJournal, so neither the 100-character limit nor the name uniqueness is checked
        // here.
        for (ComptaTypeJournal categorie : ComptaTypeJournal.values()) {
            TypeJournalConfig j = new TypeJournalConfig();
            j.setStructureId(structureId);
            j.setNom(categorie.getLabel());
            j.setCategorie(categorie);
            j.setActif(true);
            repository.save(j);
        }

        log.info("[Journal] {} journaux par défaut créés pour structure {}",
                ComptaTypeJournal.values().length, structureId);
    }

    // =========================================================================
    // HELPERS PRIVÉS
    // =========================================================================

    private void requireStructureId(String structureId) {
        if (structureId == null || structureId.isBlank())
            throw new IllegalArgumentException("Le structureId est obligatoire");
    }

    private void assertNomValide(TypeJournalConfig journal) {
        if (journal.getNom() == null || journal.getNom().isBlank()) {
            throw new IllegalArgumentException("Le nom du journal est obligatoire");
        }
        // The length is measured after trimming, so 100 characters padded with two spaces is
        // accepted.
        if (journal.getNom().trim().length() > 100) {
            throw new IllegalArgumentException("Le nom du journal ne peut pas dépasser 100 caractères");
        }
    }

    private void assertCategorieValide(TypeJournalConfig journal) {
        if (journal.getCategorie() == null) {
            // The message lists every accepted enum constant, built with Arrays.toString.
            throw new IllegalArgumentException(
                    "La catégorie du journal est obligatoire. Valeurs acceptées : "
                            + Arrays.toString(ComptaTypeJournal.values()));
        }
    }
}
