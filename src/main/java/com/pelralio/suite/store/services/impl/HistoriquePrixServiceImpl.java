/*
 * Stores price-history entries per equipment and structure. Creation and update stamp the
 * timestamps, and deletion sets a delete date instead of removing the row, which the reads then
 * skip. Reads return one entry by id, the newest entry for an equipment, a date-bounded page for
 * an equipment, or a page built from a dynamic specification that combines structure, dates, users
 * and a text filter. Each public method runs inside the class-level transaction.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.HistoriquePrix;
import com.pelralio.suite.store.repositories.HistoriquePrixRepository;
import com.pelralio.suite.store.services.HistoriquePrixService;
import com.pelralio.suite.store.specifications.HistoriquePrixSpecifications;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implémentation du service de gestion des historiques de prix
 */
@Service
@Transactional
public class HistoriquePrixServiceImpl implements HistoriquePrixService {
    
    @Autowired
    private HistoriquePrixRepository historiquePrixRepository;

    @Override
    public HistoriquePrix createHistoriquePrix(HistoriquePrix historiquePrix) {
        // A null, empty or whitespace-only structure id stops the call before any timestamp is set
        // or the entry is saved.
        if (historiquePrix.getStructureId() == null || historiquePrix.getStructureId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        
        // Générer la date de création et de mise à jour
        historiquePrix.setCreateAt(OffsetDateTime.now());
        historiquePrix.setUpdateAt(OffsetDateTime.now());
        
        // Sauvegarder l'historique de prix
        return historiquePrixRepository.save(historiquePrix);
    }

    /**
     * Update needs a non-blank id and a stored row, and findById finds that row even if it is
     * soft-deleted. The stored creation date replaces whatever the caller sent, so createAt cannot
     * be changed here, while the other fields are saved as the caller supplied them.
     */
    @Override
    public HistoriquePrix updateHistoriquePrix(HistoriquePrix historiquePrix) {
        if (historiquePrix.getId() == null || historiquePrix.getId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'historique de prix est requis pour la mise à jour");
        }
        
        // Vérifier si l'historique de prix existe
        HistoriquePrix existingHistorique = historiquePrixRepository.findById(historiquePrix.getId())
                .orElseThrow(() -> new EntityNotFoundException("Historique de prix non trouvé avec l'ID: " + historiquePrix.getId()));
        
        // Conserver la date de création et mettre à jour la date de mise à jour
        historiquePrix.setCreateAt(existingHistorique.getCreateAt());
        historiquePrix.setUpdateAt(OffsetDateTime.now());
        
        // Sauvegarder l'historique de prix
        return historiquePrixRepository.save(historiquePrix);
    }

    /**
     * This is a soft delete: the row stays, its delete date is set to now, and the reads in this
     * class then skip it. An unknown id raises EntityNotFoundException.
     */
    @Override
    public void deleteHistoriquePrix(String id) {
        // Vérifier si l'historique de prix existe
        HistoriquePrix historiquePrix = historiquePrixRepository.findById(id)
                .orElseThrow(() -> new EntityNotFoundException("Historique de prix non trouvé avec l'ID: " + id));
        
        // Soft delete - mettre à jour la date de suppression
        historiquePrix.setDeleteAt(OffsetDateTime.now());
        historiquePrixRepository.save(historiquePrix);
    }

    @Override
    public Optional<HistoriquePrix> getHistoriquePrixById(String id, String structureId) {
        return historiquePrixRepository.findByIdAndStructureIdAndDeleteAtIsNull(id, structureId);
    }

    /**
     * A page request with index 0 and size 1, together with descending creation order, keeps only
     * the newest entry. With rows created at 10:00 and 11:00, the 11:00 row is returned. When no
     * row matches, the result is an empty Optional.
     */
    @Override
    public Optional<HistoriquePrix> findHistoriquePrixByEquipementId(String equipementId, String structureId) {
        // Première page d'un seul élément : le plus récent
        return historiquePrixRepository.findFirstByEquipementIdAndStructureIdAndDeleteAtIsNullOrderByCreateAtDesc(
            equipementId, 
            structureId, 
            PageRequest.of(0, 1)
        ).getContent().stream().findFirst();
    }

    @Override
    public Page<HistoriquePrix> findAllHistoriquePrixByEquipementIdAndStructureId(String equipementId, String structureId, OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable) {
        // The date bounds are passed through unchanged. A derived Between condition includes both
        // ends.
        return historiquePrixRepository.findAllByEquipementIdAndStructureIdAndDeleteAtIsNullAndCreateAtBetween(
            equipementId, 
            structureId, 
            startDate, 
            endDate, 
            pageable
        );
    }

    @Override
    public Page<HistoriquePrix> findAllHistoriquePrixByStructureId(String structureId, OffsetDateTime startDate, OffsetDateTime endDate, List<String> userIds, String filter, Pageable pageable) {
        // An empty user list becomes null, so the specification gets the same value for "no users
        // given" whether the caller passed null or an empty list. The filter is passed on without
        // trimming.
        List<String> effectiveUserIds = (userIds != null && !userIds.isEmpty()) ? userIds : null;
        Specification<HistoriquePrix> spec = HistoriquePrixSpecifications.byStructureFilters(structureId, startDate, endDate, effectiveUserIds, filter);
        return historiquePrixRepository.findAll(spec, pageable);
    }
}
