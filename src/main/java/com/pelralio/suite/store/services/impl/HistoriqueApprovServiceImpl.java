/*
 * Records supply-history entries and reads them back, with every read except the report lookup
 * scoped to a structure and all reads hiding rows whose delete date is set. Creation stamps both
 * timestamps before saving, and deletion keeps the row but stamps its delete date, which hides it
 * from every query here. Each public method runs inside the class-level transaction.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.HistoriqueApprov;
import com.pelralio.suite.store.repositories.HistoriqueApprovRepository;
import com.pelralio.suite.store.services.HistoriqueApprovService;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implémentation du service de gestion des historiques d'approvisionnement
 */
@Service
@Transactional
public class HistoriqueApprovServiceImpl implements HistoriqueApprovService {
    
    @Autowired
    private HistoriqueApprovRepository historiqueApprovRepository;

    @Override
    public HistoriqueApprov createApprovHistorique(HistoriqueApprov historique) {
        // A null, empty or whitespace-only structure id such as "  " is rejected before any
        // timestamp is set or anything is saved.
        if (historique.getStructureId() == null || historique.getStructureId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        
        // Générer la date de création et de mise à jour
        historique.setCreateAt(OffsetDateTime.now());
        // The two now() calls are separate, so the creation and update times can differ very
        // slightly.
        historique.setUpdateAt(OffsetDateTime.now());
        
        // Sauvegarder l'historique
        return historiqueApprovRepository.save(historique);
    }

    /**
     * The lookup uses plain findById, so an entry that is already soft-deleted is found again and
     * its delete date is overwritten with the current time; an unknown id raises
     * EntityNotFoundException.
     */
    @Override
    public void deleteApprovHistorique(String id) {
        // Vérifier si l'historique existe
        HistoriqueApprov historique = historiqueApprovRepository.findById(id)
                .orElseThrow(() -> new EntityNotFoundException("Historique d'approvisionnement non trouvé avec l'ID: " + id));
        
        // Soft delete - mettre à jour la date de suppression
        historique.setDeleteAt(OffsetDateTime.now());
        historiqueApprovRepository.save(historique);
    }

    @Override
    public Optional<HistoriqueApprov> getApprovHistoriqueById(String id, String structureId) {
        return historiqueApprovRepository.findByIdAndStructureIdAndDeleteAtIsNull(id, structureId);
    }

    @Override
    public Page<HistoriqueApprov> findAllApprovHistoriqueByEquipementId(String equipementId, String structureId, Pageable pageable) {
        return historiqueApprovRepository.findAllByEquipementIdAndStructureIdAndDeleteAtIsNull(equipementId, structureId, pageable);
    }

    @Override
    public Page<HistoriqueApprov> findAllJournalHistoriqueApprov(String structureId, Pageable pageable) {
        return historiqueApprovRepository.findAllByStructureIdAndDeleteAtIsNull(structureId, pageable);
    }

    @Override
    public List<HistoriqueApprov> findAllApprovHistoriqueByRapport(String rapportId) {
        // The report id is matched against the supply session id. Unlike the other reads, no
        // structure filter applies and the whole list comes back without paging.
        return historiqueApprovRepository.findAllByApprovisionnementSessionIdAndDeleteAtIsNull(rapportId);
    }
}
