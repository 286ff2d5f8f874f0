/*
 * Spring Data repository for ComptaComptePlan accounts with String ids, scoped by structure.
 */
package com.pelralio.suite.store.repositories.compta;

import com.pelralio.suite.store.models.compta.ComptaComptePlan;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ComptaComptePlanRepository extends JpaRepository<ComptaComptePlan, String> {
    /**
     * Empty when the account is soft-deleted or belongs to another structure.
     */
    Optional<ComptaComptePlan> findByIdAndStructureIdAndDeleteAtIsNull(String id, String structureId);
}
