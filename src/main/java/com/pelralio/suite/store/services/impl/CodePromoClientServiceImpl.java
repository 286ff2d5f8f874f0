/*
 * Keeps promo codes per structure in a repository and soft-deletes them by stamping deleteAt
 * instead of removing rows. Create and update reject a code whose text is already held by a live
 * row (deleteAt null) in the same structure, and they set createAt and updateAt on the server
 * side. Lookups by id or by code, and both paged searches, skip soft-deleted rows. One search
 * builds a JPA Specification here; the other passes a lowercased LIKE pattern to a repository
 * query. Class-level @Transactional runs each public method in one transaction, so a check and the
 * save that follows it share that transaction.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.CodePromoClient;
import com.pelralio.suite.store.repositories.CodePromoClientRepository;
import com.pelralio.suite.store.services.CodePromoClientService;

import jakarta.persistence.EntityNotFoundException;
import jakarta.persistence.criteria.Predicate;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation for {@link CodePromoClientService}
 *
 */
@Slf4j
@Service
@Transactional
public class CodePromoClientServiceImpl implements CodePromoClientService {

    /**
     * Spring-injected repository; every read and write in this class goes through it.
     */
    @Autowired
    private CodePromoClientRepository codePromoClientRepository;
    
    @Override
    public CodePromoClient createCodePromoClient(CodePromoClient codePromoClient) {
        // Blank values count as missing: a value of spaces trims to empty and is rejected, just as
        // null is.
        if (codePromoClient.getStructureId() == null || codePromoClient.getStructureId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        if (codePromoClient.getCodePromo() == null || codePromoClient.getCodePromo().trim().isEmpty()) {
            throw new IllegalArgumentException("Le code promo est requis");
        }

        // Vérifier si un code promo avec ce code existe déjà pour cette structure
        Optional<CodePromoClient> existing = codePromoClientRepository
                .findByCodePromoAndStructureIdAndDeleteAtIsNull(codePromoClient.getCodePromo(), codePromoClient.getStructureId());
        // Only live rows are matched, so a code whose earlier row was soft-deleted can be created
        // again in the same structure.
        if (existing.isPresent()) {
            throw new IllegalArgumentException("Un code promo avec ce code existe déjà pour cette structure");
        }

        // Any createAt or updateAt sent by the caller is overwritten; the two now() calls are
        // separate, so the two values can differ slightly.
        codePromoClient.setCreateAt(OffsetDateTime.now());
        codePromoClient.setUpdateAt(OffsetDateTime.now());
        
        return codePromoClientRepository.save(codePromoClient);
    }

    @Override
    public CodePromoClient updateCodePromoClient(CodePromoClient codePromoClient) {
        if (codePromoClient.getId() == null || codePromoClient.getId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du code promo est requis pour la mise à jour");
        }
        
        // A missing id raises EntityNotFoundException; findById does not filter on deleteAt, so a
        // soft-deleted code can still be updated.
        CodePromoClient existingCodePromoClient = codePromoClientRepository.findById(codePromoClient.getId())
                .orElseThrow(() -> new EntityNotFoundException("Code promo non trouvé avec l'ID: " + codePromoClient.getId()));
        
        // Si le code promo a changé, vérifier l'unicité
        if (!existingCodePromoClient.getCodePromo().equals(codePromoClient.getCodePromo())) {
            // The uniqueness check runs only when the code text changes, and it uses the incoming
            // structureId rather than the stored one.
            Optional<CodePromoClient> existing = codePromoClientRepository
                    .findByCodePromoAndStructureIdAndDeleteAtIsNull(codePromoClient.getCodePromo(), codePromoClient.getStructureId());
            // The id comparison stops a row from conflicting with itself.
            if (existing.isPresent() && !existing.get().getId().equals(codePromoClient.getId())) {
                throw new IllegalArgumentException("Un code promo avec ce code existe déjà pour cette structure");
            }
        }
        
        // The incoming object is saved as given, so the stored creation time is copied onto it;
        // otherwise createAt would take whatever the caller sent, including null.
        codePromoClient.setCreateAt(existingCodePromoClient.getCreateAt());
        codePromoClient.setUpdateAt(OffsetDateTime.now());
        
        return codePromoClientRepository.save(codePromoClient);
    }

    @Override
    public void deleteCodePromoClient(String id) {
        // Uses findById, so deleting an already soft-deleted code succeeds again and moves its
        // deleteAt to the current time.
        CodePromoClient codePromoClient = codePromoClientRepository.findById(id)
                .orElseThrow(() -> new EntityNotFoundException("Code promo non trouvé avec l'ID: " + id));
        
        // The row stays in the table; the DeleteAtIsNull lookups below stop returning it.
        codePromoClient.setDeleteAt(OffsetDateTime.now());
        codePromoClientRepository.save(codePromoClient);
    }

    @Override
    public Optional<CodePromoClient> getCodePromoClientById(String id) {
        return codePromoClientRepository.findByIdAndDeleteAtIsNull(id);
    }

    /**
     * Same live-row query as the uniqueness checks in create and update.
     */
    @Override
    public Optional<CodePromoClient> getCodePromoClientByCode(String codePromo, String structureId) {
        return codePromoClientRepository.findByCodePromoAndStructureIdAndDeleteAtIsNull(codePromo, structureId);
    }

    @Override
    public Page<CodePromoClient> findAllCodePromoClients(String structureId, Pageable pageable, String filter) {
        // The predicates are ANDed: same structure, not deleted and, when a filter is given, a
        // match on code or description.
        Specification<CodePromoClient> spec = (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            predicates.add(cb.equal(root.get("structureId"), structureId));
            predicates.add(cb.isNull(root.get("deleteAt")));
            
            // An empty filter adds nothing, but the filter is not trimmed, so a single space
            // becomes the pattern "% %" and keeps only rows whose code or description contains a
            // space.
            if (filter != null && !filter.isEmpty()) {
                // Both sides are lowercased, so the filter "Noel" becomes "%noel%" and matches a
                // code "PROMO-NOEL" or a description "Soldes de Noel".
                String filterPattern = "%" + filter.toLowerCase() + "%";
                Predicate codeFilter = cb.like(cb.lower(root.get("codePromo")), filterPattern);
                Predicate descriptionFilter = cb.like(cb.lower(root.get("description")), filterPattern);
                predicates.add(cb.or(codeFilter, descriptionFilter));
            }
            
            return cb.and(predicates.toArray(new Predicate[0]));
        };
        
        // The Pageable supplies paging and sorting; the Specification supplies only the where
        // clause.
        return codePromoClientRepository.findAll(spec, pageable);
    }
    /**
     * Like findAllCodePromoClients, within the creation date range: a filter matches code or
     * description, case-insensitively.
     */
    @Override
    public Page<CodePromoClient> findAllCodePromoClientsByCreateDateBetween(String structureId, OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable, String filter) {
        // A null filter gives "%%", which as a LIKE pattern matches any non-null text, so no text
        // filtering takes place; the filter "ABC" gives "%abc%".
        String pattern = "%" + (filter == null ? "" : filter.toLowerCase()) + "%";
        return codePromoClientRepository.findAllByStructureIdAndCreateDateBetween(structureId, startDate, endDate, pattern, pageable);
    }
}
