package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.Fourniseur;
import com.pelralio.suite.store.repositories.FourniseurRepository;
import com.pelralio.suite.store.services.FourniseurService;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implémentation du service de gestion des fournisseurs
 */
@Service
@Transactional
public class FourniseurServiceImpl implements FourniseurService {
    
    @Autowired
    private FourniseurRepository fourniseurRepository;

    @Override
    public Fourniseur createFourniseur(Fourniseur fourniseur) {
        // A null, empty or blank structure id is rejected before any timestamp is set, so a failed
        // create leaves the argument untouched and nothing is saved.
        if (fourniseur.getStructureId() == null || fourniseur.getStructureId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        
        // Générer la date de création et de mise à jour
        fourniseur.setCreateAt(OffsetDateTime.now());
        // Two separate now() calls, so updateAt can differ from createAt by a few nanoseconds on a
        // new row.
        fourniseur.setUpdateAt(OffsetDateTime.now());
        
        // Sauvegarder le fournisseur
        return fourniseurRepository.save(fourniseur);
    }
    
    /**
     * Créer un fournisseur dans une autre structure
     * @param fourniseur le fournisseur à créer
     * @return le fournisseur créé
     */
    @Override
    public Fourniseur createFourniseurInOtherStructure(Fourniseur fourniseur) {
        // Same rule and steps as createFourniseur; the target structure comes only from the
        // argument's structureId.
        if (fourniseur.getStructureId() == null || fourniseur.getStructureId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        
        // Générer la date de création et de mise à jour
        fourniseur.setCreateAt(OffsetDateTime.now());
        fourniseur.setUpdateAt(OffsetDateTime.now());
        
        // Sauvegarder le fournisseur
        return fourniseurRepository.save(fourniseur);
    }

    @Override
    public Fourniseur updateFourniseur(Fourniseur fourniseur) {
        // A blank id is refused here because save with no id would insert a new row instead of
        // updating.
        if (fourniseur.getId() == null || fourniseur.getId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du fournisseur est requis pour la mise à jour");
        }
        
        // Vérifier si le fournisseur existe
        Fourniseur existingFourniseur = fourniseurRepository.findById(fourniseur.getId())
                .orElseThrow(() -> new EntityNotFoundException("Fournisseur non trouvé avec l'ID: " + fourniseur.getId()));
        
        // Conserver la date de création et mettre à jour la date de mise à jour
        fourniseur.setCreateAt(existingFourniseur.getCreateAt());
        // Any createAt sent by the caller is overwritten with the stored one; all other fields
        // come from the argument as given, including null ones.
        fourniseur.setUpdateAt(OffsetDateTime.now());
        
        // Sauvegarder le fournisseur
        return fourniseurRepository.save(fourniseur);
    }

    /**
     * Soft delete: the row stays and only deleteAt is set. findById does not filter on deleteAt,
     * so deleting an already deleted supplier succeeds again and moves deleteAt forward.
     */
    @Override
    public void deleteFourniseur(String id) {
        // Vérifier si le fournisseur existe
        Fourniseur fourniseur = fourniseurRepository.findById(id)
                .orElseThrow(() -> new EntityNotFoundException("Fournisseur non trouvé avec l'ID: " + id));
        
        // Soft delete - mettre à jour la date de suppression
        fourniseur.setDeleteAt(OffsetDateTime.now());
        fourniseurRepository.save(fourniseur);
    }

    @Override
    public Optional<Fourniseur> getFourniseurById(String id) {
        // Returns empty for soft-deleted rows, unlike the lookups used by update and delete.
        return fourniseurRepository.findByIdAndDeleteAtIsNull(id);
    }

    @Override
    public Optional<Fourniseur> findFourniseurByName(String name, String structureId, String apiObjetId) {
        // Unlike the other reads, this lookup does not filter out soft-deleted rows.
        return fourniseurRepository.findByNameAndStructureIdAndApiObjetId(name, structureId, apiObjetId);
    }

    @Override
    public Page<Fourniseur> findAllFourniseurs(String structureId, String filter, Pageable pageable) {
        // A null or blank filter becomes null so the repository can skip filtering; otherwise it
        // is trimmed, e.g. "  abc " becomes "abc".
        String filterValue = (filter != null && !filter.trim().isEmpty()) ? filter.trim() : null;
        return fourniseurRepository.findAllByStructureIdAndDeleteAtIsNull(structureId, filterValue, pageable);
    }

    @Override
    public Page<Fourniseur> findAllFourniseursByCreateDateBetween(String structureId, OffsetDateTime startDate, OffsetDateTime endDate, String filter, Pageable pageable) {
        String filterValue = (filter != null && !filter.trim().isEmpty()) ? filter.trim() : null;
        return fourniseurRepository.findAllByStructureIdAndCreateDateBetween(structureId, startDate, endDate, filterValue, pageable);
    }
}
