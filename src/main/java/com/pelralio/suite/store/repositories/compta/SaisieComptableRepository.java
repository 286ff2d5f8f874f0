package com.pelralio.suite.store.repositories.compta;

import com.pelralio.suite.store.models.compta.SaisieComptable;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface SaisieComptableRepository extends JpaRepository<SaisieComptable, String> {

    /**
     * Returns empty for soft-deleted saisies and for ids of another structure.
     */
    Optional<SaisieComptable> findByIdAndStructureIdAndDeleteAtIsNull(String id, String structureId);
}
