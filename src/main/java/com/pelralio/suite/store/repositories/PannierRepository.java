/*
 * Reads Pannier rows with a null deleteAt, either by id or by structure, seller and invoice
 * status. The paged listing and the count use the same conditions, so a count can be shown next to
 * one page.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.Pannier;
import com.pelralio.suite.store.models.enums.FactureStatus;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface PannierRepository extends JpaRepository<Pannier, String> {

    /**
     * userId is compared with vendeurId. The status is whatever FactureStatus the caller passes,
     * so the method is not limited to any one status despite its name.
     */
    @Query("SELECT p FROM Pannier p WHERE p.structureId = :structureId AND p.vendeurId = :userId AND p.factureStatus = :factureStatus AND p.deleteAt IS NULL")
    Page<Pannier> findAllMyPanniersEnAttente(@Param("structureId") String structureId, @Param("userId") String userId,
                                             @Param("factureStatus") FactureStatus factureStatus, Pageable pageable);

    /**
     * Applies exactly the conditions of findAllMyPanniersEnAttente and returns only the total,
     * without loading any rows.
     */
    @Query("SELECT COUNT(p) FROM Pannier p WHERE p.structureId = :structureId AND p.vendeurId = :userId AND p.factureStatus = :factureStatus AND p.deleteAt IS NULL")
    long countAllMyPanniersEnAttente(@Param("structureId") String structureId, @Param("userId") String userId, 
                                     @Param("factureStatus") FactureStatus factureStatus);

    /**
     * Returns an empty Optional for an unknown id or for a row whose deleteAt is set.
     */
    Optional<Pannier> findByIdAndDeleteAtIsNull(String id);

    /**
     * Uses the same JPQL as findAllMyPanniersEnAttente, so both methods return the same rows for
     * the same arguments.
     */
    @Query("SELECT p FROM Pannier p WHERE p.structureId = :structureId AND p.vendeurId = :userId AND p.factureStatus = :factureStatus AND p.deleteAt IS NULL")
    Page<Pannier> findAllPanniersEnAttente(@Param("structureId") String structureId, @Param("userId") String userId,
            @Param("factureStatus") FactureStatus factureStatus, Pageable pageable);
}
