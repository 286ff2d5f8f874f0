/*
 * Reads the stock movement journal of an equipement or a structure through derived finders, JPQL
 * and native queries. Equipement and structure lists come back oldest first. The sums return
 * either the quantity already withdrawn from a lot or a net signed quantity. The paged native
 * queries filter by movement type, reason type and creation date. They share their FROM and WHERE
 * text through string constants, so each row query and its count query apply the same filter.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.controllers.utils.Utils;
import com.pelralio.suite.store.models.MouvementStock;
import com.pelralio.suite.store.models.enums.MouvementStockRaisonType;
import com.pelralio.suite.store.models.enums.MouvementStockType;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Stock movements; every finder skips soft-deleted rows. The paged journal queries are native and
 * sorted by column name (create_at...), except findByStructureId which is JPQL: its sort keys
 * are turned back into property names (update_at or updateAt gives updateAt). A null date bound
 * is not applied.
 */
@Repository
public interface MouvementStockRepository extends JpaRepository<MouvementStock, String> {

    /**
     * This lookup is not limited to one structure, so any live movement with this id matches.
     */
    Optional<MouvementStock> findByIdAndDeleteAtIsNull(String id);

    /**
     * Empty when the movement belongs to another structure.
     */
    Optional<MouvementStock> findByIdAndStructureIdAndDeleteAtIsNull(String id, String structureId);

    /** Oldest first, so the first row is the creation movement. */
    @Query("SELECT m FROM MouvementStock m WHERE m.equipementId = :equipementId AND m.deleteAt IS NULL ORDER BY m.createAt ASC")
    List<MouvementStock> findAllActiveByEquipementId(@Param("equipementId") String equipementId);

    /**
     * Uses the same oldest-first order as findAllActiveByEquipementId, limited to one structure.
     */
    @Query("SELECT m FROM MouvementStock m WHERE m.equipementId = :equipementId AND m.structureId = :structureId "
            + "AND m.deleteAt IS NULL ORDER BY m.createAt ASC")
    List<MouvementStock> findAllActiveByEquipementIdAndStructureId(
            @Param("equipementId") String equipementId,
            @Param("structureId") String structureId);

    /**
     * Returns the whole live journal of the structure in one list, with no paging.
     */
    @Query("SELECT m FROM MouvementStock m WHERE m.structureId = :structureId AND m.deleteAt IS NULL ORDER BY m.createAt ASC")
    List<MouvementStock> findAllActiveByStructureId(@Param("structureId") String structureId);

    /** Quantity already withdrawn from one supply lot. Null when nothing was withdrawn. */
    @Query("SELECT SUM(m.quantite) FROM MouvementStock m WHERE m.historiqueApprovId = :historiqueApprovId "
            + "AND m.mouvementType = com.pelralio.suite.store.models.enums.MouvementStockType.RETRAIT AND m.deleteAt IS NULL")
    Double sumRetraitQuantiteByHistoriqueApprovId(@Param("historiqueApprovId") String historiqueApprovId);

    /** Latest REBON of the equipement made by this employee in this structure. */
    @Query("SELECT m FROM MouvementStock m WHERE m.equipementId = :equipementId AND m.structureId = :structureId "
            + "AND m.employerId = :employerId "
            + "AND m.mouvementType = com.pelralio.suite.store.models.enums.MouvementStockType.REBON "
            + "AND m.deleteAt IS NULL ORDER BY m.createAt DESC LIMIT 1")
    Optional<MouvementStock> findLastRebonByEquipementAndEmployerAndStructure(
            @Param("equipementId") String equipementId,
            @Param("structureId") String structureId,
            @Param("employerId") String employerId);

    /**
     * Signed total of the movements created after sinceDate (AJOUT and REBON add, RETRAIT
     * subtracts), as the regressement counts them. Null when there is none.
     */
    @Query("SELECT SUM(CASE WHEN m.mouvementType = com.pelralio.suite.store.models.enums.MouvementStockType.RETRAIT "
            + "THEN -m.quantite ELSE m.quantite END) FROM MouvementStock m "
            + "WHERE m.equipementId = :equipementId AND m.structureId = :structureId "
            + "AND m.createAt > :sinceDate AND m.deleteAt IS NULL")
    Double sumMouvementsSinceDate(
            @Param("equipementId") String equipementId,
            @Param("structureId") String structureId,
            @Param("sinceDate") OffsetDateTime sinceDate);

    /** Shared tail of the paged native journal queries: live rows, optional date bounds. */
    String LIVE_IN_RANGE = "AND m.delete_at IS NULL "
            + "AND (cast(:startDate as TIMESTAMPTZ) IS NULL OR m.create_at >= cast(:startDate as TIMESTAMPTZ)) "
            + "AND (cast(:endDate as TIMESTAMPTZ) IS NULL OR m.create_at <= cast(:endDate as TIMESTAMPTZ))";

    /**
     * The SpEL expression binds the enum name as text because the native column holds strings.
     * mouvementRaisonType must not be null, since name() is called on it.
     */
    String FROM_BY_RAISON_TYPE = "FROM mouvement_stock m "
            + "WHERE m.structure_id = :structureId "
            + "AND m.mouvement_raison_type = :#{#mouvementRaisonType.name()} "
            + LIVE_IN_RANGE;

    /**
     * The same SpEL binding is used for mouvementType, which must also not be null.
     */
    String FROM_BY_TYPE = "FROM mouvement_stock m "
            + "WHERE m.structure_id = :structureId "
            + "AND m.mouvement_type = :#{#mouvementType.name()} "
            + LIVE_IN_RANGE;

    /**
     * Both enum parameters must be non-null because both are bound through name().
     */
    String FROM_BY_TYPE_AND_RAISON_TYPE = "FROM mouvement_stock m "
            + "WHERE m.structure_id = :structureId "
            + "AND m.mouvement_type = :#{#mouvementType.name()} "
            + "AND m.mouvement_raison_type = :#{#mouvementRaisonType.name()} "
            + LIVE_IN_RANGE;

    /**
     * Building the row query and the countQuery from one constant keeps the page total consistent
     * with the rows. Sort keys reach native SQL unchanged, so they must be column names.
     */
    @Query(value = "SELECT m.* " + FROM_BY_RAISON_TYPE,
            countQuery = "SELECT COUNT(*) " + FROM_BY_RAISON_TYPE,
            nativeQuery = true)
    Page<MouvementStock> findByMouvementRaisonType(
            @Param("structureId") String structureId,
            @Param("mouvementRaisonType") MouvementStockRaisonType mouvementRaisonType,
            @Param("startDate") OffsetDateTime startDate,
            @Param("endDate") OffsetDateTime endDate,
            Pageable pageable);

    /**
     * Paged rows of one movement direction only. With both dates null, every live movement of that
     * type is returned.
     */
    @Query(value = "SELECT m.* " + FROM_BY_TYPE,
            countQuery = "SELECT COUNT(*) " + FROM_BY_TYPE,
            nativeQuery = true)
    Page<MouvementStock> findByMouvementType(
            @Param("structureId") String structureId,
            @Param("mouvementType") MouvementStockType mouvementType,
            @Param("startDate") OffsetDateTime startDate,
            @Param("endDate") OffsetDateTime endDate,
            Pageable pageable);

    /**
     * This query narrows by direction and reason at once.
     */
    @Query(value = "SELECT m.* " + FROM_BY_TYPE_AND_RAISON_TYPE,
            countQuery = "SELECT COUNT(*) " + FROM_BY_TYPE_AND_RAISON_TYPE,
            nativeQuery = true)
    Page<MouvementStock> findByMouvementTypeAndMouvementRaisonType(
            @Param("structureId") String structureId,
            @Param("mouvementType") MouvementStockType mouvementType,
            @Param("mouvementRaisonType") MouvementStockRaisonType mouvementRaisonType,
            @Param("startDate") OffsetDateTime startDate,
            @Param("endDate") OffsetDateTime endDate,
            Pageable pageable);

    /**
     * JPQL orders by entity properties, so the caller's sort is rewritten before the query runs.
     * For example, page 2 of size 20 sorted by update_at DESC is sent again as page 2, size 20,
     * sorted by updateAt DESC.
     */
    default Page<MouvementStock> findByStructureId(String structureId, OffsetDateTime startDate,
            OffsetDateTime endDate, Pageable pageable) {
        // An unsorted pageable yields an empty list, and Sort.by then gives an unsorted Sort. The
        // query then has no ORDER BY.
        Sort sort = Sort.by(pageable.getSort().stream()
                .map(o -> new Sort.Order(o.getDirection(), Utils.snakeToCamel(o.getProperty())))
                .toList());
        // The pageable must be paged, because Pageable.unpaged() throws on getPageNumber().
        return findPageByStructureId(structureId, startDate, endDate,
                PageRequest.of(pageable.getPageNumber(), pageable.getPageSize(), sort));
    }

    /**
     * When a bound is null, COALESCE compares createAt with itself, so that bound always holds.
     * Rows whose createAt is null still drop out, because a comparison with null is never true.
     */
    @Query("SELECT m FROM MouvementStock m WHERE m.structureId = :structureId AND m.deleteAt IS NULL "
            + "AND m.createAt >= COALESCE(:startDate, m.createAt) "
            + "AND m.createAt <= COALESCE(:endDate, m.createAt)")
    Page<MouvementStock> findPageByStructureId(
            @Param("structureId") String structureId,
            @Param("startDate") OffsetDateTime startDate,
            @Param("endDate") OffsetDateTime endDate,
            Pageable pageable);
}
