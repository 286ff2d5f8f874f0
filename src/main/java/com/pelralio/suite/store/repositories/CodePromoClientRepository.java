/*
 * Reads promo codes of a structure through Spring Data JPA. Every query declared here skips rows
 * whose deleteAt is set. Paged listings serve browsing, and two Optional lookups resolve one code
 * by id or by its exact text within a structure.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.CodePromoClient;

import java.time.OffsetDateTime;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Also extends JpaSpecificationExecutor, so callers can build other filters as Specifications.
 */
@Repository
public interface CodePromoClientRepository extends JpaRepository<CodePromoClient, String>, JpaSpecificationExecutor<CodePromoClient> {
    
    /**
     * No date range or text filter applies here; the Pageable alone sets order and size.
     */
    @Query("SELECT cpc FROM CodePromoClient cpc WHERE cpc.structureId = :structureId AND cpc.deleteAt IS NULL")
    Page<CodePromoClient> findByStructureIdAndDeleteAtIsNull(@Param("structureId") String structureId, Pageable pageable);
    
    /**
     * BETWEEN includes both startDate and endDate. filter is a lower-case LIKE pattern on code or
     * description; "%" matches every code.
     */
    @Query("SELECT cpc FROM CodePromoClient cpc WHERE cpc.structureId = :structureId AND cpc.deleteAt IS NULL AND cpc.createAt BETWEEN :startDate AND :endDate"
        + " AND (LOWER(COALESCE(cpc.codePromo, '')) LIKE :filter OR LOWER(COALESCE(cpc.description, '')) LIKE :filter)")
    Page<CodePromoClient> findAllByStructureIdAndCreateDateBetween(
        @Param("structureId") String structureId, 
        @Param("startDate") OffsetDateTime startDate, 
        @Param("endDate") OffsetDateTime endDate, 
        @Param("filter") String filter,
        Pageable pageable);
    
    /**
     * Derived from the name: the id must match and deleteAt must be null, so a soft-deleted code
     * yields an empty Optional.
     */
    Optional<CodePromoClient> findByIdAndDeleteAtIsNull(String id);
    
    /**
     * codePromo is compared with =, so case counts here, unlike the lower-cased LIKE search. Two
     * live rows with one code in a structure would make this single-result call throw.
     */
    @Query("SELECT cpc FROM CodePromoClient cpc WHERE cpc.codePromo = :codePromo AND cpc.structureId = :structureId AND cpc.deleteAt IS NULL")
    Optional<CodePromoClient> findByCodePromoAndStructureIdAndDeleteAtIsNull(
        @Param("codePromo") String codePromo,
        @Param("structureId") String structureId);
}
