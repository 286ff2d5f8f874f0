/*
 * Reads a structure's journal entries by id, by saisie or by exercice. Filtered and paged searches
 * use the Specification executor with ComptaEcritureSpecifications.
 */
package com.pelralio.suite.store.repositories.compta;

import com.pelralio.suite.store.models.compta.ComptaEcriture;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface ComptaEcritureRepository extends JpaRepository<ComptaEcriture, String>,
        JpaSpecificationExecutor<ComptaEcriture> {

    Optional<ComptaEcriture> findByIdAndStructureIdAndDeleteAtIsNull(String id, String structureId);

    /**
     * Returns the lines of one saisie in the order they were created.
     */
    List<ComptaEcriture> findBySaisieIdAndStructureIdAndDeleteAtIsNullOrderByCreateAtAsc(String saisieId, String structureId);

    /**
     * Entries with the same dateOperation are ordered by createAt, so their order stays stable
     * between calls.
     */
    List<ComptaEcriture> findByStructureIdAndExerciceIdAndDeleteAtIsNullOrderByDateOperationAscCreateAtAsc(
            String structureId, String exerciceId);
}
