/*
 * Looks up payment transactions by id, structure and facture, and hides soft-deleted rows except
 * in the WithDeleted variant. The two facture queries differ only in the deleteAt filter. Both
 * also require the structure to match, so a facture id paired with a different structure yields an
 * empty page.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.Transaction;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Inherited findById and findAll return soft-deleted rows too; the DeleteAtIsNull and structure
 * queries declared here are the ones that hide them.
 */
@Repository
public interface TransactionRepository extends JpaRepository<Transaction, String>, JpaSpecificationExecutor<Transaction> {

    /**
     * Find Transaction by ID and non-deleted
     */
    Optional<Transaction> findByIdAndDeleteAtIsNull(String id);

    /**
     * Find all Transactions by structure
     */
    @Query("SELECT t FROM Transaction t WHERE t.structureId = :structureId AND t.deleteAt IS NULL")
    Page<Transaction> findAllByStructureId(@Param("structureId") String structureId, Pageable pageable);

    /**
     * Find all transactions by facture id and structure id
     */
    @Query("SELECT t FROM Transaction t WHERE t.factureId = :factureId AND t.structureId = :structureId AND t.deleteAt IS NULL")
    Page<Transaction> findAllByFactureIdAndStructureId(@Param("factureId") String factureId,
                                                      @Param("structureId") String structureId,
                                                      Pageable pageable);

    /**
     * Find all transactions by facture id and structure id (including deleted)
     */
    @Query("SELECT t FROM Transaction t WHERE t.factureId = :factureId AND t.structureId = :structureId")
    Page<Transaction> findAllByFactureIdAndStructureIdWithDeleted(@Param("factureId") String factureId,
                                                                  @Param("structureId") String structureId,
                                                                  Pageable pageable);
}
