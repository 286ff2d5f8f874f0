/*
 * Queries categories, where each declared method skips soft-deleted rows. All declared methods but
 * the last scope by both structureId and apiObjetId. JpaSpecificationExecutor adds criteria-built
 * queries for cases these fixed methods do not cover.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.Category;
import com.pelralio.suite.store.models.enums.CategoryType;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface CategoryRepository extends JpaRepository<Category, String>, JpaSpecificationExecutor<Category> {

    /**
     * Paged listing of a scope's live categories, with no further filter.
     */
    @Query("SELECT c FROM Category c WHERE c.structureId = :structureId AND c.apiObjetId = :apiObjetId AND c.deleteAt IS NULL")
    Page<Category> findByStructureIdAndApiObjetIdAndDeleteAtIsNull(
            @Param("structureId") String structureId,
            @Param("apiObjetId") String apiObjetId,
            Pageable pageable);

    /**
     * BETWEEN includes both dates.
     */
    @Query("SELECT c FROM Category c WHERE c.structureId = :structureId AND c.apiObjetId = :apiObjetId AND c.deleteAt IS NULL AND c.createAt BETWEEN :startDate AND :endDate")
    Page<Category> findAllByStructureIdAndApiObjetIdAndCreateDateBetween(
            @Param("structureId") String structureId,
            @Param("apiObjetId") String apiObjetId,
            @Param("startDate") OffsetDateTime startDate,
            @Param("endDate") OffsetDateTime endDate,
            Pageable pageable);

    @Query("SELECT c FROM Category c WHERE c.structureId = :structureId AND c.apiObjetId = :apiObjetId AND c.categoryType = :categoryType AND c.deleteAt IS NULL")
    Page<Category> findAllByStructureIdAndApiObjetIdAndCategoryType(
            @Param("structureId") String structureId,
            @Param("apiObjetId") String apiObjetId,
            @Param("categoryType") CategoryType categoryType,
            Pageable pageable);

    /**
     * Matches any of the listed types, so passing two types returns both kinds in one page.
     */
    @Query("SELECT c FROM Category c WHERE c.structureId = :structureId AND c.apiObjetId = :apiObjetId AND c.categoryType IN :categoryTypes AND c.deleteAt IS NULL")
    Page<Category> findAllByStructureIdAndApiObjetIdAndCategoryTypeIn(
            @Param("structureId") String structureId,
            @Param("apiObjetId") String apiObjetId,
            @Param("categoryTypes") List<CategoryType> categoryTypes,
            Pageable pageable);

    /**
     * Exact, case-sensitive title; more than one live match raises an exception.
     */
    Optional<Category> findByTitreAndCategoryTypeAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
            String titre,
            CategoryType categoryType,
            String structureId,
            String apiObjetId);

    /**
     * Lowercases both sides, so a titre of "Boissons" finds a stored "boissons". As with the exact
     * version, several matches raise an exception.
     */
    @Query("SELECT c FROM Category c\n" +
            "WHERE c.structureId = :structureId\n" +
            "  AND c.apiObjetId = :apiObjetId\n" +
            "  AND c.categoryType = :categoryType\n" +
            "  AND LOWER(c.titre) = LOWER(:titre)\n" +
            "  AND c.deleteAt IS NULL\n")
    Optional<Category> findByTitreIgnoreCaseAndCategoryTypeAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
            @Param("titre") String titre,
            @Param("categoryType") CategoryType categoryType,
            @Param("structureId") String structureId,
            @Param("apiObjetId") String apiObjetId);

    /**
     * Empty when the id exists but belongs to another structure or apiObjetId, or is deleted.
     */
    Optional<Category> findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
            String id,
            String structureId,
            String apiObjetId);

    /**
     * Ids that are missing, deleted or out of scope are simply absent; duplicates in ids do not
     * duplicate rows, and the result order is unspecified.
     */
    @Query("SELECT c FROM Category c WHERE c.id IN :ids AND c.structureId = :structureId AND c.apiObjetId = :apiObjetId AND c.deleteAt IS NULL")
    List<Category> findByIdInAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
            @Param("ids") List<String> ids,
            @Param("structureId") String structureId,
            @Param("apiObjetId") String apiObjetId);

    /**
     * Not paged and not scoped by apiObjetId, so it returns every live category of that type in
     * the structure.
     */
    List<Category> findAllByStructureIdAndCategoryTypeAndDeleteAtIsNull(String structureId, CategoryType categoryType);
}
