/*
 * Reads Fourniseur rows of a structure, and every declared query excludes soft-deleted rows. The
 * two listing queries share one optional text filter. A single-result lookup matches a fourniseur
 * by name together with apiObjetId.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.Fourniseur;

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
public interface FourniseurRepository extends JpaRepository<Fourniseur, String>, JpaSpecificationExecutor<Fourniseur> {
    
    /**
     * Derived from the name: soft-deleted rows give an empty Optional.
     */
    Optional<Fourniseur> findByIdAndDeleteAtIsNull(String id);
    
    @Query("SELECT f FROM Fourniseur f WHERE f.structureId = :structureId AND f.deleteAt IS NULL AND " +
           "(:filter IS NULL OR :filter = '' OR " +
           "LOWER(f.nom) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
           "LOWER(f.phone) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
           "LOWER(f.adresse) LIKE LOWER(CONCAT('%', :filter, '%')))")
    Page<Fourniseur> findAllByStructureIdAndDeleteAtIsNull(@Param("structureId") String structureId, @Param("filter") String filter, Pageable pageable);
    
    /**
     * Same text filter, plus an inclusive createAt range.
     */
    @Query("SELECT f FROM Fourniseur f WHERE f.structureId = :structureId AND f.deleteAt IS NULL AND f.createAt BETWEEN :startDate AND :endDate AND " +
           "(:filter IS NULL OR :filter = '' OR " +
           "LOWER(f.nom) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
           "LOWER(f.phone) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
           "LOWER(f.adresse) LIKE LOWER(CONCAT('%', :filter, '%')))")
    Page<Fourniseur> findAllByStructureIdAndCreateDateBetween(
        @Param("structureId") String structureId,
        @Param("startDate") OffsetDateTime startDate,
        @Param("endDate") OffsetDateTime endDate,
        @Param("filter") String filter,
        Pageable pageable);
    
    /**
     * nom is compared exactly, case included. A null apiObjetId binds as NULL, and = NULL is never
     * true, so such a call finds nothing.
     */
    @Query("SELECT f FROM Fourniseur f WHERE f.nom = :name AND f.structureId = :structureId AND f.apiObjetId = :apiObjetId AND f.deleteAt IS NULL")
    Optional<Fourniseur> findByNameAndStructureIdAndApiObjetId(
        @Param("name") String name,
        @Param("structureId") String structureId,
        @Param("apiObjetId") String apiObjetId);

}
