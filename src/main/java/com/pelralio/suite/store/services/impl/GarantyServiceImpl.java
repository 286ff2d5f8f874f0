package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.Garanty;
import com.pelralio.suite.store.repositories.GarantyRepository;
import com.pelralio.suite.store.services.GarantyService;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implémentation du service de gestion des garanties
 */
@Service
@Transactional
public class GarantyServiceImpl implements GarantyService {
    
    @Autowired
    private GarantyRepository garantyRepository;

    @Override
    public Garanty createGaranty(Garanty garanty) {
        // A null, empty or blank structure id is rejected before anything is set or saved.
        if (garanty.getStructureId() == null || garanty.getStructureId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        
        // Générer la date de création et de mise à jour
        garanty.setCreateAt(OffsetDateTime.now());
        garanty.setUpdateAt(OffsetDateTime.now());
        
        // Valeurs par défaut si nécessaire
        if (garanty.getDescription() == null) {
            // A null description is stored as an empty string; createGarantyInOtherStructure does
            // not apply this default and keeps null.
            garanty.setDescription("");
        }
        
        // Sauvegarder la garantie
        return garantyRepository.save(garanty);
    }
    
    /**
     * Créer une garantie dans une autre structure
     * @param garanty la garantie à créer
     * @return la garantie créée
     */
    @Override
    public Garanty createGarantyInOtherStructure(Garanty garanty) {
        // Same validation and timestamps as createGaranty, but without the description default.
        if (garanty.getStructureId() == null || garanty.getStructureId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        
        // Générer la date de création et de mise à jour
        garanty.setCreateAt(OffsetDateTime.now());
        garanty.setUpdateAt(OffsetDateTime.now());
        
        
        // Sauvegarder la garantie
        return garantyRepository.save(garanty);
    }

    @Override
    public Garanty updateGaranty(Garanty garanty) {
        // A blank id is refused because save with no id would insert a new row instead of
        // updating.
        if (garanty.getId() == null || garanty.getId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la garantie est requis pour la mise à jour");
        }
        
        // Vérifier si la garantie existe
        Garanty existingGaranty = garantyRepository.findById(garanty.getId())
                .orElseThrow(() -> new EntityNotFoundException("Garantie non trouvée avec l'ID: " + garanty.getId()));
        
        // Conserver la date de création et mettre à jour la date de mise à jour
        garanty.setCreateAt(existingGaranty.getCreateAt());
        // The stored createAt replaces whatever the caller sent; every other field is taken from
        // the argument.
        garanty.setUpdateAt(OffsetDateTime.now());
        
        // Valeurs par défaut si nécessaire
        if (garanty.getDescription() == null) {
            garanty.setDescription("");
        }
        
        // Sauvegarder la garantie
        return garantyRepository.save(garanty);
    }

    /**
     * Soft delete only sets deleteAt. findById ignores deleteAt, so repeating the call succeeds
     * and refreshes the date.
     */
    @Override
    public void deleteGaranty(String id) {
        // Vérifier si la garantie existe
        Garanty garanty = garantyRepository.findById(id)
                .orElseThrow(() -> new EntityNotFoundException("Garantie non trouvée avec l'ID: " + id));
        
        // Soft delete - mettre à jour la date de suppression
        garanty.setDeleteAt(OffsetDateTime.now());
        garantyRepository.save(garanty);
    }

    @Override
    public Optional<Garanty> getGarantyById(String id) {
        // Soft-deleted guarantees are returned as empty here.
        return garantyRepository.findByIdAndDeleteAtIsNull(id);
    }

    @Override
    public Optional<Garanty> findGarantyByTitre(String titre, String structureId, String apiObjetId) {
        // This lookup does not exclude soft-deleted rows.
        return garantyRepository.findByTitreAndStructureIdAndApiObjetId(titre, structureId, apiObjetId);
    }

    @Override
    public Page<Garanty> findAllGarantys(String structureId,String filter,  Pageable pageable) {
        // A blank filter is passed as null and a non-blank one is trimmed.
        String filterValue = (filter != null && !filter.trim().isEmpty()) ? filter.trim() : null;
        
        return garantyRepository.findAllByStructureIdAndDeleteAtIsNull(structureId, filterValue, pageable);
    }

    @Override
    public Page<Garanty> findAllGarantysByCreateDateBetween(String structureId, OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable) {
        // Unlike findAllGarantys, no text filter is applied in this date-range query.
        return garantyRepository.findAllByStructureIdAndCreateDateBetween(structureId, startDate, endDate, pageable);
    }
}
