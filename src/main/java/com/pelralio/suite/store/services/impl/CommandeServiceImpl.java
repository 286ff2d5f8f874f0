/*
 * Stores orders (Commande) per structure through a Spring Data repository and soft-deletes them by
 * setting deleteAt. Create requires a structureId and stamps both timestamps. Update replaces the
 * stored row with the incoming object but keeps the stored creation time. Every read skips
 * soft-deleted orders, whether it looks up by id, structure, status, supplier or user, or within a
 * creation-date window that a substring of the order id can narrow further. The class declares no
 * @Transactional of its own, so the lookup and the save in update and delete are separate
 * repository calls.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.Commande;
import com.pelralio.suite.store.models.enums.CommandeStatus;
import com.pelralio.suite.store.repositories.CommandeRepository;
import com.pelralio.suite.store.services.CommandeService;

import jakarta.persistence.EntityNotFoundException;
import jakarta.persistence.criteria.Predicate;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

/**
 * Implementation for {@link CommandeService}
 *
 */
@Service
public class CommandeServiceImpl implements CommandeService {

    @Autowired
    private CommandeRepository commandeRepository;

    @Override
    public Commande createCommande(Commande commande) {
        // Only structureId is checked; other fields are saved as given, and any timestamps the
        // caller set are overwritten.
        if (commande.getStructureId() == null || commande.getStructureId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        
        commande.setCreateAt(OffsetDateTime.now());
        commande.setUpdateAt(OffsetDateTime.now());
        
        return commandeRepository.save(commande);
    }

    @Override
    public Commande updateCommande(Commande commande) {
        if (commande.getId() == null || commande.getId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la commande est requis pour la mise à jour");
        }
        
        // findById ignores deleteAt, so a soft-deleted order can be found and updated here.
        Commande existingCommande = commandeRepository.findById(commande.getId())
                .orElseThrow(() -> new EntityNotFoundException("Commande non trouvée avec l'ID: " + commande.getId()));
        
        // The incoming object is the one saved, so without this copy the creation time would be
        // replaced by the caller's value.
        commande.setCreateAt(existingCommande.getCreateAt());
        commande.setUpdateAt(OffsetDateTime.now());
        
        return commandeRepository.save(commande);
    }

    @Override
    public void deleteCommande(String id) {
        // Also uses findById, so a second delete succeeds and moves deleteAt forward.
        Commande commande = commandeRepository.findById(id)
                .orElseThrow(() -> new EntityNotFoundException("Commande non trouvée avec l'ID: " + id));
        
        commande.setDeleteAt(OffsetDateTime.now());
        commandeRepository.save(commande);
    }

    @Override
    public Optional<Commande> getCommandeById(String id) {
        // Returns empty both for unknown ids and for soft-deleted orders.
        return commandeRepository.findByIdAndDeleteAtIsNull(id);
    }

    @Override
    public Page<Commande> findAllCommandes(String structureId, Pageable pageable) {
        return commandeRepository.findByStructureIdAndDeleteAtIsNull(structureId, pageable);
    }
    /**
     * This query filters on deleteAt, so soft-deleted orders with the status are not returned.
     */
    @Override
    public Page<Commande> findAllCommandesByStatus(CommandeStatus commandeStatus, String structureId, Pageable pageable) {
        return commandeRepository.findAllByStructureIdAndCommandeStatusAndDeleteAtIsNull(structureId, commandeStatus, pageable);
    }

    @Override
    public Page<Commande> findAllCommandesByCreateDateBetween(String structureId, OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable, String filter) {
        Specification<Commande> spec = (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();

            predicates.add(cb.equal(root.get("structureId"), structureId));
            predicates.add(cb.isNull(root.get("deleteAt")));
            // JPA between is inclusive, so an order created exactly at startDate or at endDate is
            // returned.
            predicates.add(cb.between(root.get("createAt"), startDate, endDate));

            // The blank check trims, but the pattern below does not: the filter " A1 " gives "% a1
            // %".
            if (filter != null && !filter.trim().isEmpty()) {
                String lowerCaseFilter = filter.toLowerCase();

                // Recherche sur l'id de la commande
                Predicate filterPredicate = cb.or(
                        cb.like(cb.lower(root.get("id")), "%" + lowerCaseFilter + "%")
                );

                predicates.add(filterPredicate);
            }

            return cb.and(predicates.toArray(new Predicate[0]));
        };
        return commandeRepository.findAll(spec, pageable);
    }
    /**
     * These lookups filter on deleteAt too, so deleted orders are excluded.
     */
    @Override
    public Page<Commande> findAllCommandesByFourniseurId(String fourniseurId, String structureId, Pageable pageable) {
        // The service takes fourniseurId before structureId, while the repository method takes
        // structureId first; the argument order here follows the repository.
        return commandeRepository.findAllByStructureIdAndFourniseurAccountIdAndDeleteAtIsNull(structureId, fourniseurId, pageable);
    }
    @Override
    public Page<Commande> findAllCommandesByUserId(String userId, String structureId, Pageable pageable) {
        // Same argument swap as above, for the user lookup.
        return commandeRepository.findAllByStructureIdAndUserAccountIdAndDeleteAtIsNull(structureId, userId, pageable);
    }
    
}
