/*
 * Pages through the BonCommande rows of one structure, skipping soft-deleted ones, filtered by
 * text, status, creation window or panierId.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.BonCommande;
import com.pelralio.suite.store.models.enums.CommandeStatus;

import java.time.OffsetDateTime;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface BonCommandeRepository extends JpaRepository<BonCommande, String> {

    /**
     * A null or empty filter returns all live rows of the structure; otherwise tableName or
     * panierId must contain it, ignoring case.
     */
    @Query("SELECT c FROM BonCommande c WHERE c.structureId = :structureId AND (c.deleteAt IS NULL) AND " +
            "(:filter IS NULL OR :filter = '' OR " +
            "LOWER(c.tableName) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "LOWER(c.panierId) LIKE LOWER(CONCAT('%', :filter, '%')))")
    Page<BonCommande> findAllByStructureIdWithFilter(
            @Param("structureId") String structureId,
            @Param("filter") String filter,
            Pageable pageable);

    /**
     * The status must match exactly; no text filter applies.
     */
    @Query("SELECT c FROM BonCommande c WHERE c.structureId = :structureId AND c.commandeStatus = :status AND (c.deleteAt IS NULL)")
    Page<BonCommande> findAllByStatusAndStructureId(
            @Param("status") CommandeStatus status,
            @Param("structureId") String structureId,
            Pageable pageable);

    /**
     * Both dates are inclusive, so an endDate at midnight leaves out later rows on that day.
     */
    @Query("SELECT c FROM BonCommande c WHERE c.structureId = :structureId AND c.createAt BETWEEN :startDate AND :endDate AND (c.deleteAt IS NULL)")
    Page<BonCommande> findAllByCreateDateBetween(
            @Param("structureId") String structureId,
            @Param("startDate") OffsetDateTime startDate,
            @Param("endDate") OffsetDateTime endDate,
            Pageable pageable);

    /**
     * Exact, case-sensitive match on panierId, unlike the substring filter above.
     */
    @Query("SELECT c FROM BonCommande c WHERE c.structureId = :structureId AND c.panierId = :panierId AND (c.deleteAt IS NULL)")
    Page<BonCommande> findAllByPanierId(
            @Param("structureId") String structureId,
            @Param("panierId") String panierId,
            Pageable pageable);

    /**
     * Redeclares the inherited lookup; it does not check deleteAt, so deleted rows are returned.
     */
    @Override
    Optional<BonCommande> findById(String id);
}
