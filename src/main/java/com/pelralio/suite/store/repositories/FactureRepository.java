/*
 * Queries Facture rows per structure for listing, statistics and numbering. Most finders exclude
 * soft-deleted rows and pair structureId with one criterion: client, tache, status, unpaid
 * balance, creation range or delivery range. The id-based finders come in a live-only form and a
 * form that ignores deleteAt. Two native PostgreSQL queries read the facture table directly. One
 * takes the largest all-digit no_facture, so the values "12", " 7 " and "F-30" give 12; the other
 * counts and sums montant_total over a half-open creation range, with no structure condition.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.Facture;
import com.pelralio.suite.store.models.enums.FactureStatus;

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
 * JpaSpecificationExecutor lets callers build filters beyond the fixed queries.
 */
@Repository
public interface FactureRepository extends JpaRepository<Facture, String>, JpaSpecificationExecutor<Facture> {

    /**
     * Derived from the name: a soft-deleted facture gives an empty Optional.
     */
    Optional<Facture> findByIdAndDeleteAtIsNull(String id);

    /**
     * No deleteAt check, so a soft-deleted facture of the devis is still returned. More than one
     * facture for a devis makes this single-result call throw.
     */
    Optional<Facture> findByDevisId(String devisId);

    /**
     * Re-declared with the inherited signature; it returns the row whether or not deleteAt is set.
     */
    @Override
    Optional<Facture> findById(String id);

    /**
     * Also scoped by structure, so an id from another structure gives an empty Optional.
     */
    @Query("SELECT f FROM Facture f WHERE f.id = :id AND f.structureId = :structureId AND f.deleteAt IS NULL")
    Optional<Facture> findByIdAndStructureIdAndDeleteAtIsNull(@Param("id") String id,
            @Param("structureId") String structureId);

    @Query("SELECT f FROM Facture f WHERE f.structureId = :structureId AND f.deleteAt IS NULL")
    Page<Facture> findAllByStructureIdAndDeleteAtIsNull(@Param("structureId") String structureId, Pageable pageable);

    /**
     * Pages the live factures of one client within the structure.
     */
    @Query("SELECT f FROM Facture f WHERE f.clientId = :clientId AND f.structureId = :structureId AND f.deleteAt IS NULL")
    Page<Facture> findAllByClientIdAndStructureIdAndDeleteAtIsNull(
            @Param("clientId") String clientId,
            @Param("structureId") String structureId,
            Pageable pageable);

    @Query("SELECT f FROM Facture f WHERE f.tacheId = :tacheId AND f.structureId = :structureId AND f.deleteAt IS NULL")
    Page<Facture> findAllByTacheIdAndStructureIdAndDeleteAtIsNull(
            @Param("tacheId") String tacheId,
            @Param("structureId") String structureId,
            Pageable pageable);

    /**
     * The status is bound as the FactureStatus enum.
     */
    @Query("SELECT f FROM Facture f WHERE f.factureStatus = :factureStatus AND f.structureId = :structureId AND f.deleteAt IS NULL")
    Page<Facture> findAllByFactureStatusAndStructureIdAndDeleteAtIsNull(
            @Param("factureStatus") FactureStatus factureStatus,
            @Param("structureId") String structureId,
            Pageable pageable);

    /**
     * BETWEEN includes both ends, so a createAt equal to endDate is kept.
     */
    @Query("SELECT f FROM Facture f WHERE f.structureId = :structureId AND f.deleteAt IS NULL AND f.createAt BETWEEN :startDate AND :endDate")
    Page<Facture> findAllByStructureIdAndCreateDateBetween(
            @Param("structureId") String structureId,
            @Param("startDate") OffsetDateTime startDate,
            @Param("endDate") OffsetDateTime endDate,
            Pageable pageable);

    /**
     * Inverts the soft-delete check: only rows with deleteAt set are returned, still limited to
     * the creation range.
     */
    @Query("SELECT f FROM Facture f WHERE f.structureId = :structureId AND f.deleteAt IS NOT NULL AND f.createAt BETWEEN :startDate AND :endDate")
    Page<Facture> findAllDeletedByStructureIdAndCreateDateBetween(
            @Param("structureId") String structureId,
            @Param("startDate") OffsetDateTime startDate,
            @Param("endDate") OffsetDateTime endDate,
            Pageable pageable);

    /**
     * resteApayer > 0 keeps factures with an outstanding balance; a balance of 0, below 0 or null
     * is left out.
     */
    @Query("SELECT f FROM Facture f WHERE f.structureId = :structureId AND f.deleteAt IS NULL AND f.createAt BETWEEN :startDate AND :endDate AND f.resteApayer > 0")
    Page<Facture> findAllByStructureIdAndCreateDateBetweenAndPasToutPaye(
            @Param("structureId") String structureId,
            @Param("startDate") OffsetDateTime startDate,
            @Param("endDate") OffsetDateTime endDate,
            Pageable pageable);

    /**
     * Same range as above, narrowed to one status.
     */
    @Query("SELECT f FROM Facture f WHERE f.structureId = :structureId AND f.deleteAt IS NULL AND f.createAt BETWEEN :startDate AND :endDate AND f.factureStatus = :factureStatus")
    Page<Facture> findAllByStructureIdAndCreateDateBetweenAndStatus(
            @Param("structureId") String structureId,
            @Param("startDate") OffsetDateTime startDate,
            @Param("endDate") OffsetDateTime endDate,
            @Param("factureStatus") FactureStatus factureStatus,
            Pageable pageable);

    /**
     * Ranges on dateDeLivraison rather than createAt, so factures with no delivery date never
     * match.
     */
    @Query("SELECT f FROM Facture f WHERE f.structureId = :structureId AND f.deleteAt IS NULL AND f.dateDeLivraison BETWEEN :startDate AND :endDate")
    Page<Facture> findAllByStructureIdAndDateDeLivraisonBetween(
            @Param("structureId") String structureId,
            @Param("startDate") OffsetDateTime startDate,
            @Param("endDate") OffsetDateTime endDate,
            Pageable pageable);

    // Sum montant total for a specific client
    @Query("SELECT COALESCE(SUM(f.montantTotal), 0) FROM Facture f WHERE f.clientId = :clientId AND f.structureId = :structureId AND f.deleteAt IS NULL")
    Double sumMontantTotalByClientIdAndStructureId(@Param("clientId") String clientId, @Param("structureId") String structureId);

    // Sum reste a payer for a specific client
    @Query("SELECT COALESCE(SUM(f.resteApayer), 0) FROM Facture f WHERE f.clientId = :clientId AND f.structureId = :structureId AND f.deleteAt IS NULL")
    Double sumResteApayerByClientIdAndStructureId(@Param("clientId") String clientId, @Param("structureId") String structureId);

    /** Numeric max among no_facture (digits only) per structure, 0 when none. */
    @Query(value = """
        SELECT COALESCE(MAX(CAST(TRIM(no_facture) AS INTEGER)), 0)
        FROM facture
        WHERE structure_id = :structureId
          AND delete_at IS NULL
          AND TRIM(no_facture) ~ '^[0-9]+$'
        """, nativeQuery = true)
    int findMaxNumericNoFactureByStructureId(@Param("structureId") String structureId);
    
    /**
     * Count factures and sum montant totals created in a date range
     * @param start start date (inclusive)
     * @param end end date (exclusive)
     * @return list of [count, sum]
     */
    @Query(value = """
        SELECT COUNT(*), COALESCE(SUM(f.montant_total), 0)
        FROM facture f
        WHERE f.delete_at IS NULL
          AND f.create_at >= :start
          AND f.create_at < :end
        """, nativeQuery = true)
    List<Object[]> countAndSumMontantTotalCreatedBetween(
        @Param("start") OffsetDateTime start,
        @Param("end") OffsetDateTime end);

    /**
     * Derived case-insensitive substring match, unpaged, with no structure or deleteAt condition.
     * "f-12" matches "F-120" and "AF-12" in any structure, deleted or not.
     */
    List<Facture> findByReferenceContainingIgnoreCase(String reference);
}
