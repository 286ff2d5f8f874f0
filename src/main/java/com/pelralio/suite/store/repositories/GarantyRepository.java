/*
 * Reads Garanty rows belonging to one structure and leaves out any row whose deleteAt is set. It
 * offers a lookup by id, a paged text search, a paged creation-date window and a duplicate check
 * on titre, structure and apiObjetId. Spring Data generates the implementation from the method
 * names and JPQL, and JpaSpecificationExecutor adds Specification-based queries.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.Garanty;

import java.time.OffsetDateTime;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface GarantyRepository extends JpaRepository<Garanty, String>, JpaSpecificationExecutor<Garanty> {

    /**
     * Returns an empty Optional when the id is unknown or when the row has a deleteAt value.
     */
    Optional<Garanty> findByIdAndDeleteAtIsNull(String id);

    /**
     * A null or empty filter turns off the text condition. Otherwise titre or description must
     * contain the filter, ignoring case, so filter "Ext" matches a titre of "extension".
     */
    @Query("SELECT g FROM Garanty g WHERE g.structureId = :structureId AND g.deleteAt IS NULL AND " +
           "(:filter IS NULL OR :filter = '' OR " +
           "LOWER(g.titre) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
           "LOWER(g.description) LIKE LOWER(CONCAT('%', :filter, '%')))")
    Page<Garanty> findAllByStructureIdAndDeleteAtIsNull(
            @Param("structureId") String structureId,
            @Param("filter") String filter,
            Pageable pageable);

    /**
     * BETWEEN includes both bounds, so a row created exactly at endDate is returned.
     */
    @Query("SELECT g FROM Garanty g WHERE g.structureId = :structureId AND g.deleteAt IS NULL AND " +
           "g.createAt BETWEEN :startDate AND :endDate")
    Page<Garanty> findAllByStructureIdAndCreateDateBetween(
            @Param("structureId") String structureId,
            @Param("startDate") OffsetDateTime startDate,
            @Param("endDate") OffsetDateTime endDate,
            Pageable pageable);

    /** Doublon : même titre, même structure et même apiObjetId. */
    @Query("SELECT g FROM Garanty g WHERE g.titre = :titre AND g.structureId = :structureId " +
           "AND g.apiObjetId = :apiObjetId AND g.deleteAt IS NULL")
    Optional<Garanty> findByTitreAndStructureIdAndApiObjetId(
            @Param("titre") String titre,
            @Param("structureId") String structureId,
            @Param("apiObjetId") String apiObjetId);
}
