/*
 * Handles hand-entered journal entries: a SaisieComptable header owns ComptaEcriture lines, each a
 * single debit or credit on one account. Lines are always added as BROUILLON under an existing,
 * non-deleted saisie that has no VALIDE line, and they inherit its structure, exercice, date,
 * reference and dossier number. Line updates and deletions first go through
 * postingService.assertModifiable, while validerSaisie runs business validation and then posting.
 * Reads and writes are scoped by structureId, and deletes only set deleteAt, so every lookup
 * filters on deleteAt being null.
 */
package com.pelralio.suite.store.services.compta.impl;

import com.pelralio.suite.store.models.compta.ComptaEcriture;
import com.pelralio.suite.store.models.compta.SaisieComptable;
import com.pelralio.suite.store.repositories.compta.ComptaEcritureRepository;
import com.pelralio.suite.store.repositories.compta.SaisieComptableRepository;
import com.pelralio.suite.store.services.compta.ComptaEcriturePostingService;
import com.pelralio.suite.store.services.compta.ComptaEcritureService;
import com.pelralio.suite.store.services.compta.ComptaEcritureValidationService;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Saisie manuelle directe des écritures comptables.
 * <p>
 * Gère le CRUD des {@link SaisieComptable} et de leurs lignes {@link ComptaEcriture}.
 * Chaque ligne représente un mouvement (débit ou crédit) sur un compte du plan comptable.
 * <p>
 * La validation métier de la saisie est déléguée à
 * {@link ComptaEcritureValidationService}.
 */
@Service
@Slf4j
@RequiredArgsConstructor
public class ComptaEcritureServiceImpl implements ComptaEcritureService {

    /**
     * Line repository, used both for loading a saisie's lines and for saving each line one by one.
     */
    private final ComptaEcritureRepository ecritureRepository;
    private final SaisieComptableRepository saisieRepository;
    private final ComptaEcritureValidationService validationService;
    private final ComptaEcriturePostingService postingService;

    // ─── Saisies ──────────────────────────────────────────────────────────────

    @Override
    @Transactional
    public SaisieComptable createSaisie(String structureId, String exerciceId,
                                        OffsetDateTime dateOperation, String reference, String numeroDossier) {
        // The structure is checked before the exercice, so a call missing both reports the
        // structure error.
        requireStructureId(structureId);
        requireNonBlank(exerciceId, "L'exerciceId est obligatoire");

        SaisieComptable saisie = new SaisieComptable();
        saisie.setStructureId(structureId);
        saisie.setExerciceId(exerciceId);
        // A missing date becomes the current time, and missing reference or dossier number become
        // empty strings rather than null; addLigne later copies these values onto lines that leave
        // them blank.
        saisie.setDateOperation(dateOperation != null ? dateOperation : OffsetDateTime.now());
        saisie.setReference(reference != null ? reference.trim() : "");
        saisie.setNumeroDossier(numeroDossier != null ? numeroDossier.trim() : "");

        SaisieComptable saved = saisieRepository.save(saisie);
        log.info("[Ecriture] Saisie {} créée pour structure {}", saved.getId(), structureId);
        return saved;
    }

    @Override
    @Transactional(readOnly = true)
    public SaisieComptable getSaisieById(String structureId, String id) {
        requireStructureId(structureId);
        // A saisie that is soft-deleted or belongs to another structure throws the same not-found
        // error as an unknown id.
        return saisieRepository.findByIdAndStructureIdAndDeleteAtIsNull(id, structureId)
                .orElseThrow(() -> new IllegalArgumentException("Saisie introuvable [id=" + id + "]"));
    }

    @Override
    @Transactional
    public void deleteSaisie(String structureId, String id) {
        requireStructureId(structureId);
        SaisieComptable saisie = getSaisieById(structureId, id);

        // Aucune ligne ne doit être VALIDE pour autoriser la suppression
        List<ComptaEcriture> lignes = ecritureRepository
                .findBySaisieIdAndStructureIdAndDeleteAtIsNullOrderByCreateAtAsc(id, structureId);
        // Only the literal status "VALIDE" blocks deletion; lines in any other status are
        // soft-deleted together with the header.
        boolean hasValide = lignes.stream().anyMatch(e -> "VALIDE".equals(e.getStatut()));
        if (hasValide) {
            throw new IllegalStateException(
                    "Impossible de supprimer une saisie contenant des écritures validées. " +
                            "Utilisez la contre-passation.");
        }

        // One timestamp is shared by the lines and the header, so they all carry the same
        // deleteAt.
        OffsetDateTime now = OffsetDateTime.now();
        lignes.forEach(e -> { e.setDeleteAt(now); ecritureRepository.save(e); });
        saisie.setDeleteAt(now);
        saisieRepository.save(saisie);
        log.info("[Ecriture] Saisie {} supprimée (soft) pour structure {}", id, structureId);
    }

    // ─── Lignes ───────────────────────────────────────────────────────────────

    @Override
    @Transactional
    public ComptaEcriture addLigne(String structureId, String saisieId, ComptaEcriture ligne) {
        requireStructureId(structureId);
        SaisieComptable saisie = getSaisieById(structureId, saisieId);

        // Vérifier que la saisie n'a pas de lignes validées
        List<ComptaEcriture> existantes = ecritureRepository
                .findBySaisieIdAndStructureIdAndDeleteAtIsNullOrderByCreateAtAsc(saisieId, structureId);
        // Refuses the new line if any existing line of this saisie is already VALIDE, even when
        // other lines are still drafts.
        boolean hasValide = existantes.stream().anyMatch(e -> "VALIDE".equals(e.getStatut()));
        if (hasValide) {
            throw new IllegalStateException(
                    "La saisie " + saisieId + " est déjà validée. Elle ne peut plus être modifiée.");
        }

        // Positionner les défauts depuis la saisie parente
        ligne.setStructureId(structureId);
        // Structure, saisie and exercice are always overwritten from the parent, so a caller
        // cannot attach the line to another saisie or exercice.
        ligne.setSaisieId(saisieId);
        ligne.setExerciceId(saisie.getExerciceId());
        // Date, reference and dossier number are inherited only when the line leaves them null or
        // blank; values the caller supplies are kept.
        if (ligne.getDateOperation() == null) ligne.setDateOperation(saisie.getDateOperation());
        if (ligne.getReference() == null || ligne.getReference().isBlank())
            ligne.setReference(saisie.getReference());
        if (ligne.getNumeroDossier() == null || ligne.getNumeroDossier().isBlank())
            ligne.setNumeroDossier(saisie.getNumeroDossier());
        // Forced to BROUILLON whatever status the caller sent; only validerSaisie moves lines
        // onward.
        ligne.setStatut("BROUILLON");

        // Validation compte et montants
        assertLigneValide(ligne);

        // Saved only after assertLigneValide passes, so an invalid line is never persisted.
        ComptaEcriture saved = ecritureRepository.save(ligne);
        log.info("[Ecriture] Ligne {} ajoutée à saisie {} (compte={})", saved.getId(), saisieId, ligne.getCompteId());
        return saved;
    }

    @Override
    @Transactional
    public ComptaEcriture updateLigne(String structureId, String id, ComptaEcriture data) {
        requireStructureId(structureId);
        // The modifiability check runs before the line is loaded.
        postingService.assertModifiable(structureId, id);
        ComptaEcriture existing = getLigneById(structureId, id);

        // Partial update: a null field in data keeps the stored value, so this method cannot clear
        // a field. For example, with stored debit 100, sending only credit 50 leaves debit at 100
        // and fails the one-sided check; the caller must also send debit 0.
        if (data.getCompteId() != null) existing.setCompteId(data.getCompteId());
        if (data.getDebit() != null) existing.setDebit(data.getDebit());
        if (data.getCredit() != null) existing.setCredit(data.getCredit());
        if (data.getLibele() != null) existing.setLibele(data.getLibele().trim());
        if (data.getReference() != null) existing.setReference(data.getReference().trim());
        if (data.getNumeroPiece() != null) existing.setNumeroPiece(data.getNumeroPiece().trim());
        if (data.getTypeJournal() != null) existing.setTypeJournal(data.getTypeJournal());
        if (data.getCompteTiersId() != null) existing.setCompteTiersId(data.getCompteTiersId());
        if (data.getDateOperation() != null) existing.setDateOperation(data.getDateOperation());

        // The merged line is re-checked, not just the incoming data.
        assertLigneValide(existing);
        return ecritureRepository.save(existing);
    }

    @Override
    @Transactional
    public void deleteLigne(String structureId, String id) {
        requireStructureId(structureId);
        postingService.assertModifiable(structureId, id);
        ComptaEcriture ligne = getLigneById(structureId, id);
        // Soft delete only: the line stays in storage but drops out of every deleteAt-is-null
        // query.
        ligne.setDeleteAt(OffsetDateTime.now());
        ecritureRepository.save(ligne);
        log.info("[Ecriture] Ligne {} supprimée (soft) pour structure {}", id, structureId);
    }

    @Override
    @Transactional(readOnly = true)
    public ComptaEcriture getLigneById(String structureId, String id) {
        requireStructureId(structureId);
        return ecritureRepository.findByIdAndStructureIdAndDeleteAtIsNull(id, structureId)
                .orElseThrow(() -> new IllegalArgumentException("Écriture introuvable [id=" + id + "]"));
    }

    @Override
    @Transactional(readOnly = true)
    public List<ComptaEcriture> getLignesBySaisie(String structureId, String saisieId) {
        requireStructureId(structureId);
        // Called only so that an unknown or deleted saisie throws instead of returning an empty
        // list.
        getSaisieById(structureId, saisieId);
        return ecritureRepository.findBySaisieIdAndStructureIdAndDeleteAtIsNullOrderByCreateAtAsc(
                saisieId, structureId);
    }

    // ─── Validation ───────────────────────────────────────────────────────────

    @Override
    @Transactional
    public void validerSaisie(String structureId, String saisieId) {
        requireStructureId(structureId);
        List<ComptaEcriture> lignes = getLignesBySaisie(structureId, saisieId);

        // A saisie with no live lines cannot be validated; this is an error, not a no-op.
        if (lignes.isEmpty()) {
            throw new IllegalStateException("La saisie " + saisieId + " ne contient aucune ligne.");
        }

        // Idempotent : si toutes les lignes sont déjà VALIDE, retour silencieux
        boolean toutesValidees = lignes.stream().allMatch(e -> "VALIDE".equals(e.getStatut()));
        // The early return happens only when every line is VALIDE; a mix of VALIDE and draft lines
        // still goes through validation and posting.
        if (toutesValidees) {
            log.info("[Ecriture] validerSaisie no-op (toutes lignes déjà VALIDE) pour saisie {} / structure {}", saisieId, structureId);
            return;
        }

        // Validation runs before posting, so an exception raised by validation stops the call
        // before anything is posted.
        validationService.validateSaisie(structureId, saisieId, lignes); // validation métier
        postingService.poster(structureId, saisieId);                    // comptabilisation
        log.info("[Ecriture] Saisie {} validée ({} lignes) pour structure {}", saisieId, lignes.size(), structureId);
    }

    @Override
    @Transactional
    public SaisieComptable createAndValidate(String structureId, String exerciceId,
                                              OffsetDateTime dateOperation, String reference,
                                              String numeroDossier, List<ComptaEcriture> lignes) {
        requireStructureId(structureId);
        // Checked before createSaisie, so an empty request saves no header.
        if (lignes == null || lignes.isEmpty())
            throw new IllegalArgumentException("Au moins une ligne d'écriture est requise.");

        // 1. Créer la saisie
        SaisieComptable saisie = createSaisie(structureId, exerciceId, dateOperation, reference, numeroDossier);

        // 2. Ajouter toutes les lignes
        for (ComptaEcriture ligne : lignes) {
            // Each addLigne call re-reads the saisie and its lines and checks every amount; a
            // failing line throws a runtime exception, which by default rolls back the surrounding
            // transaction, header included.
            addLigne(structureId, saisie.getId(), ligne);
        }

        // 3. Valider dans la même transaction
        validerSaisie(structureId, saisie.getId());

        // Returns the header object as created; it is not reloaded after the lines are posted.
        return saisie;
    }

    // ─── Helpers privés ───────────────────────────────────────────────────────

    private void requireStructureId(String structureId) {
        // Blank strings are rejected as well as null.
        if (structureId == null || structureId.isBlank())
            throw new IllegalArgumentException("Le structureId est obligatoire");
    }

    private void requireNonBlank(String value, String message) {
        if (value == null || value.isBlank())
            throw new IllegalArgumentException(message);
    }

    private void assertLigneValide(ComptaEcriture ligne) {
        // The account id is only checked for presence here, not looked up.
        if (ligne.getCompteId() == null || ligne.getCompteId().isBlank())
            throw new IllegalArgumentException("Le compte est obligatoire sur chaque ligne d'écriture");

        // A null amount counts as zero, and BigDecimal-style values are compared through
        // doubleValue.
        double debit  = ligne.getDebit()  != null ? ligne.getDebit().doubleValue()  : 0.0;
        double credit = ligne.getCredit() != null ? ligne.getCredit().doubleValue() : 0.0;

        // A line must be strictly one-sided: debit 100 with credit null passes, debit 0 with
        // credit 0 fails, and debit 100 with credit 5 fails.
        if (debit < 0 || credit < 0)
            throw new IllegalArgumentException("Les montants débit/crédit ne peuvent pas être négatifs");
        if (debit == 0 && credit == 0)
            throw new IllegalArgumentException("Une ligne d'écriture doit avoir un montant (débit ou crédit) non nul");
        if (debit > 0 && credit > 0)
            throw new IllegalArgumentException("Une ligne ne peut pas avoir à la fois un débit et un crédit non nuls");
    }
}
