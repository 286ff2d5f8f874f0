/*
 * Manages expense records for a structure. Create and update stamp audit timestamps and save
 * through DepenseRepository; delete only marks deleteAt; every other method passes its arguments
 * straight to a repository query. The class-level @Transactional wraps each public call. An update
 * that moves an expense into VALIDE runs triggerComptaForDepense, which checks the fields an
 * accounting entry needs. If any is missing, it throws an unchecked exception, which under
 * Spring's default rollback rule also undoes that update's save.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.Depense;
import com.pelralio.suite.store.models.enums.DemandeDepenseState;
import com.pelralio.suite.store.repositories.DepenseRepository;
import com.pelralio.suite.store.services.DepenseService;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class DepenseServiceImpl implements DepenseService {

    /**
     * Field injection; the repository is supplied by Spring, not a constructor.
     */
    @Autowired
    private DepenseRepository depenseRepository;

    /**
     * Only structureId is checked, and a whitespace-only id counts as missing. Both timestamps
     * overwrite any caller values and come from two separate now() calls, so they can differ by a
     * few microseconds.
     */
    @Override
    public Depense createDepense(Depense depense) {
        // Validation basique
        if (depense.getStructureId() == null || depense.getStructureId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        // Définir les dates
        depense.setCreateAt(OffsetDateTime.now());
        depense.setUpdateAt(OffsetDateTime.now());

        return depenseRepository.save(depense);
    }

    @Override
    public Depense updateDepense(Depense depense) {
        // An id is required because the stored row supplies the previous state and createAt; an
        // unknown id throws EntityNotFoundException before anything is saved.
        if (depense.getId() == null || depense.getId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la dépense est requis pour la mise à jour");
        }

        // Vérifier que la dépense existe
        Depense existingDepense = depenseRepository.findById(depense.getId())
                .orElseThrow(() -> new EntityNotFoundException("Dépense non trouvée avec l'ID: " + depense.getId()));

        // Conserver la date de création originale
        DemandeDepenseState oldState = existingDepense.getDepenseState();
        // The old state comes from the stored row and the new one from the caller's object; both
        // are captured before the save.
        DemandeDepenseState newState = depense.getDepenseState();
        // The caller's object, not the loaded one, is what gets saved; only createAt is carried
        // over from the stored row.
        depense.setCreateAt(existingDepense.getCreateAt());
        depense.setUpdateAt(OffsetDateTime.now());

        Depense saved = depenseRepository.save(depense);

        // Fires only on a transition into VALIDE, with a null old state counting as not VALIDE;
        // re-saving an already VALIDE expense does not run the checks again.
        if (oldState != DemandeDepenseState.VALIDE && newState == DemandeDepenseState.VALIDE) {
            triggerComptaForDepense(saved);
        }

        return saved;
    }

    /**
     * Performs validation only, in a fixed order: structureId, then categoryId, then a strictly
     * positive amount (0 is rejected). The first failure throws IllegalStateException.
     */
    private void triggerComptaForDepense(Depense depense) {
        if (depense.getStructureId() == null || depense.getStructureId().trim().isEmpty()) {
            throw new IllegalStateException("Impossible de générer l'écriture comptable : structureId manquant sur la dépense.");
        }
        if (depense.getCategoryId() == null || depense.getCategoryId().trim().isEmpty()) {
            throw new IllegalStateException("Impossible de générer l'écriture comptable : categoryId manquant sur la dépense.");
        }
        if (depense.getSommeDepense() == null || depense.getSommeDepense() <= 0) {
            throw new IllegalStateException("Impossible de générer l'écriture comptable : sommeDepense doit être > 0.");
        }
    }

    /**
     * Soft delete: the row stays in the table and only its deleteAt is stamped. An unknown id
     * throws EntityNotFoundException.
     */
    @Override
    public void deleteDepense(String id) {
        Depense depense = depenseRepository.findById(id)
                .orElseThrow(() -> new EntityNotFoundException("Dépense non trouvée avec l'ID: " + id));

        depense.setDeleteAt(OffsetDateTime.now());
        depenseRepository.save(depense);
    }

    /**
     * Uses the deleteAt-is-null lookup, so a soft-deleted expense comes back empty.
     */
    @Override
    public Optional<Depense> getDepenseById(String id) {
        return depenseRepository.findByIdAndDeleteAtIsNull(id);
    }

    @Override
    public Page<Depense> findAllDepenses(String structureId, Pageable pageable) {
        return depenseRepository.findAllByStructureIdAndDeleteAtIsNull(structureId, pageable);
    }

    @Override
    public Page<Depense> findAllDepensesByCommandeId(String commandeId, String structureId, Pageable pageable) {
        return depenseRepository.findAllByCommandeIdAndStructureIdAndDeleteAtIsNull(commandeId, structureId, pageable);
    }

    /**
     * The filter text, user, category and state lists are passed unchanged; this layer applies no
     * defaults for null or empty values.
     */
    @Override
    public Page<Depense> findAllDepensesByCreateDateBetween(String structureId, OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable, String filter, List<String> userIds, List<String> categoryIds, List<String> depenseStates) {
        return depenseRepository.findAllByStructureIdAndCreateDateBetweenWithFilters(structureId, startDate, endDate, filter, userIds, categoryIds, depenseStates, pageable);
    }

    @Override
    public Page<Depense> findAllDepensesByTypeAndCreateDateBetween(String depenseType, String structureId, OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable) {
        return depenseRepository.findAllByTypeAndCreateDateBetween(depenseType, structureId, startDate, endDate, pageable);
    }

    @Override
    public Page<Depense> findAllDepensesByCreateDateBetweenByState(DemandeDepenseState depenseState, String structureId, OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable) {
        return depenseRepository.findAllByStateAndCreateDateBetween(depenseState, structureId, startDate, endDate, pageable);
    }

    @Override
    public Page<Depense> findAllDepensesByCreateDateBetweenByStateByAccount(DemandeDepenseState depenseState, String neededByAccountId, String structureId, OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable) {
        return depenseRepository.findAllByStateAndAccountAndCreateDateBetween(depenseState, neededByAccountId, structureId, startDate, endDate, pageable);
    }

    /**
     * Same criteria as the account-and-state query above, but the date range is matched against
     * the update date instead of the creation date.
     */
    @Override
    public Page<Depense> findAllDepensesByUpdateDateBetweenByStateByAccount(DemandeDepenseState depenseState, String neededByAccountId, String structureId, OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable) {
        return depenseRepository.findAllByStateAndAccountAndUpdateDateBetween(depenseState, neededByAccountId, structureId, startDate, endDate, pageable);
    }

    @Override
    public Page<Depense> findAllDepensesByDepenseType(String depenseType, String structureId, Pageable pageable) {
        return depenseRepository.findAllByDepenseTypeAndStructureIdAndDeleteAtIsNull(depenseType, structureId, pageable);
    }

    @Override
    public Page<Depense> findAllDepensesByNeededByAccountId(String neededByAccountId, String structureId, Pageable pageable) {
        return depenseRepository.findAllByNeededByAccountIdAndStructureIdAndDeleteAtIsNull(neededByAccountId, structureId, pageable);
    }

    @Override
    public Page<Depense> findAllDepensesByValidateByAccountId(String validateByAccountId, String structureId, Pageable pageable) {
        return depenseRepository.findAllByValidateByAccountIdAndStructureIdAndDeleteAtIsNull(validateByAccountId, structureId, pageable);
    }
}
