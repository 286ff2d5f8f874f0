/*
 * Queries Depense rows of a structure for listing, filtering and reporting, and every declared
 * query excludes soft-deleted rows. Most methods combine structureId with one extra criterion such
 * as state, type, requesting account, validating account or commande. Many add an inclusive
 * BETWEEN on createAt, and one variant ranges on updateAt instead. The filtered search switches
 * off each criterion when its argument is null. A distinct-type query returns the expense types in
 * use.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.Depense;
import com.pelralio.suite.store.models.enums.DemandeDepenseState;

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

/**
 * JpaSpecificationExecutor lets callers combine criteria that the fixed queries do not cover.
 */
@Repository
public interface DepenseRepository extends JpaRepository<Depense, String>, JpaSpecificationExecutor<Depense> {
    
    /**
     * Derived from the name: an id whose row has been soft-deleted comes back as an empty
     * Optional.
     */
    Optional<Depense> findByIdAndDeleteAtIsNull(String id);
    
    @Query("SELECT d FROM Depense d WHERE d.structureId = :structureId AND d.deleteAt IS NULL")
    Page<Depense> findAllByStructureIdAndDeleteAtIsNull(@Param("structureId") String structureId, Pageable pageable);
    
    /**
     * Both commandeId and structureId must match, so a commande id from another structure gives an
     * empty page.
     */
    @Query("SELECT d FROM Depense d WHERE d.commandeId = :commandeId AND d.structureId = :structureId AND d.deleteAt IS NULL")
    Page<Depense> findAllByCommandeIdAndStructureIdAndDeleteAtIsNull(
        @Param("commandeId") String commandeId,
        @Param("structureId") String structureId,
        Pageable pageable
    );
    
    /**
     * BETWEEN is inclusive at both ends, so a row created exactly at endDate is included.
     */
    @Query("SELECT d FROM Depense d WHERE d.structureId = :structureId AND d.deleteAt IS NULL AND d.createAt BETWEEN :startDate AND :endDate")
    Page<Depense> findAllByStructureIdAndCreateDateBetween(
        @Param("structureId") String structureId,
        @Param("startDate") OffsetDateTime startDate,
        @Param("endDate") OffsetDateTime endDate,
        Pageable pageable);
    
    /**
     * Each optional criterion is skipped when its argument is null, and the text filter is also
     * skipped when empty. A filter such as "loyer" becomes the pattern "%loyer%", compared
     * case-insensitively against label and commentaire, so "Frais Loyer" matches. A row whose
     * label and commentaire are both null never matches a non-empty filter. depenseStates are
     * compared with the state cast to a string, so they are passed as strings, not as enum values.
     */
    @Query("""
        SELECT d FROM Depense d WHERE d.structureId = :structureId AND d.deleteAt IS NULL 
        AND d.createAt BETWEEN :startDate AND :endDate
        AND (:filter IS NULL OR :filter = '' OR 
             LOWER(d.label) LIKE LOWER(CONCAT('%', :filter, '%')) OR
             LOWER(d.commentaire) LIKE LOWER(CONCAT('%', :filter, '%')))
        AND (:userIds IS NULL OR d.neededByAccountId IN :userIds)
        AND (:categoryIds IS NULL OR d.categoryId IN :categoryIds)
        AND (:depenseStates IS NULL OR CAST(d.depenseState AS string) IN :depenseStates)
        """)
    Page<Depense> findAllByStructureIdAndCreateDateBetweenWithFilters(
        @Param("structureId") String structureId,
        @Param("startDate") OffsetDateTime startDate,
        @Param("endDate") OffsetDateTime endDate,
        @Param("filter") String filter,
        @Param("userIds") java.util.List<String> userIds,
        @Param("categoryIds") java.util.List<String> categoryIds,
        @Param("depenseStates") java.util.List<String> depenseStates,
        Pageable pageable);
    
    /**
     * categoryDepenseType is bound as a plain String and compared exactly, so the value must match
     * the stored text, case included.
     */
    @Query("SELECT d FROM Depense d WHERE d.categoryDepenseType = :depenseType AND d.structureId = :structureId AND d.deleteAt IS NULL AND d.createAt BETWEEN :startDate AND :endDate")
    Page<Depense> findAllByTypeAndCreateDateBetween(
        @Param("depenseType") String depenseType,
        @Param("structureId") String structureId,
        @Param("startDate") OffsetDateTime startDate,
        @Param("endDate") OffsetDateTime endDate,
        Pageable pageable);
    
    /**
     * Unlike in the filtered search, the state is bound as the enum itself.
     */
    @Query("SELECT d FROM Depense d WHERE d.depenseState = :depenseState AND d.structureId = :structureId AND d.deleteAt IS NULL AND d.createAt BETWEEN :startDate AND :endDate")
    Page<Depense> findAllByStateAndCreateDateBetween(
        @Param("depenseState") com.pelralio.suite.store.models.enums.DemandeDepenseState depenseState,
        @Param("structureId") String structureId,
        @Param("startDate") OffsetDateTime startDate,
        @Param("endDate") OffsetDateTime endDate,
        Pageable pageable);
        
    /**
     * Narrows the previous query to one requesting account.
     */
    @Query("SELECT d FROM Depense d WHERE d.depenseState = :depenseState AND d.neededByAccountId = :neededByAccountId AND d.structureId = :structureId AND d.deleteAt IS NULL AND d.createAt BETWEEN :startDate AND :endDate")
    Page<Depense> findAllByStateAndAccountAndCreateDateBetween(
        @Param("depenseState") com.pelralio.suite.store.models.enums.DemandeDepenseState depenseState,
        @Param("neededByAccountId") String neededByAccountId,
        @Param("structureId") String structureId,
        @Param("startDate") OffsetDateTime startDate,
        @Param("endDate") OffsetDateTime endDate,
        Pageable pageable);
    
    /**
     * Same filters as above, but the range applies to updateAt, so it finds requests changed, not
     * created, in the period.
     */
    @Query("SELECT d FROM Depense d WHERE d.depenseState = :depenseState AND d.neededByAccountId = :neededByAccountId AND d.structureId = :structureId AND d.deleteAt IS NULL AND d.updateAt BETWEEN :startDate AND :endDate")
    Page<Depense> findAllByStateAndAccountAndUpdateDateBetween(
        @Param("depenseState") com.pelralio.suite.store.models.enums.DemandeDepenseState depenseState,
        @Param("neededByAccountId") String neededByAccountId,
        @Param("structureId") String structureId,
        @Param("startDate") OffsetDateTime startDate,
        @Param("endDate") OffsetDateTime endDate,
        Pageable pageable);
    
    /**
     * No date range, so every live expense of that type in the structure is paged.
     */
    @Query("SELECT d FROM Depense d WHERE d.categoryDepenseType = :depenseType AND d.structureId = :structureId AND d.deleteAt IS NULL")
    Page<Depense> findAllByDepenseTypeAndStructureIdAndDeleteAtIsNull(
        @Param("depenseType") String depenseType,
        @Param("structureId") String structureId,
        Pageable pageable);
        
    /**
     * Pages the expenses requested by one account, with no date range.
     */
    @Query("SELECT d FROM Depense d WHERE d.neededByAccountId = :neededByAccountId AND d.structureId = :structureId AND d.deleteAt IS NULL")
    Page<Depense> findAllByNeededByAccountIdAndStructureIdAndDeleteAtIsNull(
        @Param("neededByAccountId") String neededByAccountId,
        @Param("structureId") String structureId,
        Pageable pageable);
        
    /**
     * Pages the expenses validated by one account; rows with no validator never match.
     */
    @Query("SELECT d FROM Depense d WHERE d.validateByAccountId = :validateByAccountId AND d.structureId = :structureId AND d.deleteAt IS NULL")
    Page<Depense> findAllByValidateByAccountIdAndStructureIdAndDeleteAtIsNull(
        @Param("validateByAccountId") String validateByAccountId,
        @Param("structureId") String structureId,
        Pageable pageable);
    
    /**
     * Returns distinct non-null, non-empty types as an unpaged list; a structure with no typed
     * expenses gives an empty list.
     */
    @Query("SELECT DISTINCT d.categoryDepenseType FROM Depense d WHERE d.structureId = :structureId AND d.deleteAt IS NULL AND d.categoryDepenseType IS NOT NULL AND d.categoryDepenseType <> ''")
    java.util.List<String> findDistinctDepenseTypesByStructureId(@Param("structureId") String structureId);
}
