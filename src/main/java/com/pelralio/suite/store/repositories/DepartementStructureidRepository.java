/*
 * Derived finders that list DepartementStructureid rows by user id or by apiObjet id, unpaged.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.DepartementStructureid;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/** Les lignes supprimées logiquement (delete_at) ne sont pas exclues. */
@Repository
public interface DepartementStructureidRepository extends JpaRepository<DepartementStructureid, String> {

    /**
     * An empty list, not null, when nothing matches.
     */
    List<DepartementStructureid> findByUserId(String userId);

    List<DepartementStructureid> findByApiObjetId(String apiObjetId);
}
