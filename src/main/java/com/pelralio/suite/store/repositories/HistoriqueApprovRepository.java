/*
 * Reads HistoriqueApprov lots whose deleteAt is null, mostly within one structure, and lists them
 * per equipement, per structure or per approvisionnementSessionId. The FEFO query returns every
 * matching lot unpaged. Lots with a perimeAt date come before undated lots, which the CASE
 * expression places last. Within the dated lots, the earliest perimeAt comes first, and equal
 * dates fall back to the oldest createAt. For example, lots expiring in two months, in one month
 * and undated come back as one month, two months, undated. The latest-dated-lot query keeps only
 * lots with a perimeAt, newest createAt first, and the Pageable sets how many are returned, so
 * PageRequest.of(0, 1) yields a single lot.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.HistoriqueApprov;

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
public interface HistoriqueApprovRepository
                extends JpaRepository<HistoriqueApprov, String>, JpaSpecificationExecutor<HistoriqueApprov> {
        /**
         * Both id and structureId must match, so an id that belongs to another structure gives an
         * empty Optional.
         */
        Optional<HistoriqueApprov> findByIdAndStructureIdAndDeleteAtIsNull(String id, String structureId);

        /**
         * Paged listing of one equipement's lots within one structure. The sort order comes only
         * from the Pageable.
         */
        @Query("SELECT h FROM HistoriqueApprov h WHERE h.equipementId = :equipementId AND h.structureId = :structureId AND h.deleteAt IS NULL")
        Page<HistoriqueApprov> findAllByEquipementIdAndStructureIdAndDeleteAtIsNull(
                        @Param("equipementId") String equipementId,
                        @Param("structureId") String structureId,
                        Pageable pageable);

        @Query("SELECT h FROM HistoriqueApprov h WHERE h.structureId = :structureId AND h.deleteAt IS NULL")
        Page<HistoriqueApprov> findAllByStructureIdAndDeleteAtIsNull(
                        @Param("structureId") String structureId,
                        Pageable pageable);

        /**
         * The rapportId parameter is bound to approvisionnementSessionId. Unlike the other
         * queries, this one has no structure condition.
         */
        @Query("SELECT h FROM HistoriqueApprov h WHERE h.approvisionnementSessionId = :rapportId AND h.deleteAt IS NULL")
        List<HistoriqueApprov> findAllByApprovisionnementSessionIdAndDeleteAtIsNull(
                        @Param("rapportId") String rapportId);

        /**
         * Allocation FEFO : lots datés d'abord, puis lots sans péremption.
         */
        @Query("SELECT h FROM HistoriqueApprov h WHERE h.equipementId = :equipementId AND h.structureId = :structureId AND h.deleteAt IS NULL "
                        +
                        "ORDER BY CASE WHEN h.perimeAt IS NULL THEN 1 ELSE 0 END ASC, h.perimeAt ASC NULLS LAST, h.createAt ASC")
        List<HistoriqueApprov> findForStockAllocationOrderByFefo(@Param("equipementId") String equipementId,
                        @Param("structureId") String structureId);

        /** Dernier lot daté connu (même structure). */
        @Query("SELECT h FROM HistoriqueApprov h WHERE h.equipementId = :equipementId AND h.structureId = :structureId AND h.deleteAt IS NULL AND h.perimeAt IS NOT NULL "
                        +
                        "ORDER BY h.createAt DESC")
        List<HistoriqueApprov> findLatestDatedLotForEquipement(@Param("equipementId") String equipementId,
                        @Param("structureId") String structureId, Pageable pageable);
}
