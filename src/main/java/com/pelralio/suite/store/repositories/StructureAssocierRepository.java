/*
 * Spring Data repository for StructureAssocier rows with String ids. Its one derived finder
 * returns an empty list when no row matches.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.StructureAssocier;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface StructureAssocierRepository extends JpaRepository<StructureAssocier, String> {

    /** Liaisons partant de la structure source, supprimées logiquement comprises. */
    List<StructureAssocier> findByStructureSourceId(String structureSourceId);
}
