/*
 * Spring Data derives every finder here from its method name, so renaming a Commande property
 * breaks the matching method. The structure-scoped finders return pages sized and sorted by the
 * caller's Pageable.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.Commande;
import com.pelralio.suite.store.models.enums.CommandeStatus;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

/**
 * Repository for Commande rows; only the DeleteAtIsNull lookups skip soft-deleted orders.
 */
@Repository
public interface CommandeRepository extends JpaRepository<Commande, String>, JpaSpecificationExecutor<Commande> {

    /**
     * Empty both when the id is unknown and when the order is soft-deleted.
     */
    Optional<Commande> findByIdAndDeleteAtIsNull(String id);

    Page<Commande> findByStructureIdAndDeleteAtIsNull(String structureId, Pageable pageable);

    /**
     * A null commandeStatus is matched as IS NULL; it does not remove the status filter.
     */
    Page<Commande> findAllByStructureIdAndCommandeStatusAndDeleteAtIsNull(String structureId, CommandeStatus commandeStatus, Pageable pageable);

    /**
     * The fourniseur spelling must match the entity property for the query to derive.
     */
    Page<Commande> findAllByStructureIdAndFourniseurAccountIdAndDeleteAtIsNull(String structureId, String fourniseurAccountId, Pageable pageable);

    Page<Commande> findAllByStructureIdAndUserAccountIdAndDeleteAtIsNull(String structureId, String userAccountId, Pageable pageable);
}
