/*
 * Lists supply reports of one structure with optional filters through a native PostgreSQL query
 * and its separate count query, both paged. A date-window query and a lookup by id leave out any
 * row whose deleteAt is set.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.RapportApprovisionnement;

import java.time.OffsetDateTime;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface RapportApprovisionnementRepository extends JpaRepository<RapportApprovisionnement, String> {

    /**
     * Each optional text filter counts as absent when it is null or empty, through COALESCE(x, '')
     * = ''. The date filters count as absent when null. Casting the date parameters to TIMESTAMPTZ
     * gives a null bind a type, so the IS NULL test can be evaluated. The search text is matched
     * case-insensitively against titre, fait_par or fournisseur, each cast to TEXT first. For
     * example, filter "ciment" with only startDate set returns matching reports created at or
     * after startDate, newest first. The countQuery repeats the same WHERE clause without the
     * ORDER BY. Both clauses must change together, or the page totals will disagree with the rows.
     */
    @Query(
            value = "SELECT r.* FROM rapport_approvisionnement r " +
                    "WHERE r.structure_id = :structureId " +
                    "AND r.delete_at IS NULL " +
                    "AND (COALESCE(:filter, '') = '' OR " +
                    "LOWER(CAST(r.titre AS TEXT)) LIKE LOWER('%' || COALESCE(:filter, '') || '%') OR " +
                    "LOWER(CAST(r.fait_par AS TEXT)) LIKE LOWER('%' || COALESCE(:filter, '') || '%') OR " +
                    "LOWER(CAST(r.fournisseur AS TEXT)) LIKE LOWER('%' || COALESCE(:filter, '') || '%')) " +
                    "AND (COALESCE(:fournisseurId, '') = '' OR r.fournisseur_id = :fournisseurId) " +
                    "AND (COALESCE(:filterUserId, '') = '' OR r.user_id = :filterUserId) " +
                    "AND (cast(:startDate as TIMESTAMPTZ) IS NULL OR r.create_at >= cast(:startDate as TIMESTAMPTZ)) " +
                    "AND (cast(:endDate as TIMESTAMPTZ) IS NULL OR r.create_at <= cast(:endDate as TIMESTAMPTZ)) " +
                    "ORDER BY r.create_at DESC",
            nativeQuery = true,
            countQuery = "SELECT COUNT(*) FROM rapport_approvisionnement r " +
                    "WHERE r.structure_id = :structureId " +
                    "AND r.delete_at IS NULL " +
                    "AND (COALESCE(:filter, '') = '' OR " +
                    "LOWER(CAST(r.titre AS TEXT)) LIKE LOWER('%' || COALESCE(:filter, '') || '%') OR " +
                    "LOWER(CAST(r.fait_par AS TEXT)) LIKE LOWER('%' || COALESCE(:filter, '') || '%') OR " +
                    "LOWER(CAST(r.fournisseur AS TEXT)) LIKE LOWER('%' || COALESCE(:filter, '') || '%')) " +
                    "AND (COALESCE(:fournisseurId, '') = '' OR r.fournisseur_id = :fournisseurId) " +
                    "AND (COALESCE(:filterUserId, '') = '' OR r.user_id = :filterUserId) " +
                    "AND (cast(:startDate as TIMESTAMPTZ) IS NULL OR r.create_at >= cast(:startDate as TIMESTAMPTZ)) " +
                    "AND (cast(:endDate as TIMESTAMPTZ) IS NULL OR r.create_at <= cast(:endDate as TIMESTAMPTZ))"
    )
    Page<RapportApprovisionnement> findAllRapportApprovisionnements(
            @Param("structureId") String structureId,
            @Param("filter") String filter,
            @Param("fournisseurId") String fournisseurId,
            @Param("filterUserId") String filterUserId,
            @Param("startDate") OffsetDateTime startDate,
            @Param("endDate") OffsetDateTime endDate,
            Pageable pageable);

    /**
     * Hibernate's cast to offsetdatetime is applied to both bounds, and BETWEEN includes them. The
     * parameters are ordered startDate, endDate, structureId, which differs from the filtered
     * listing above.
     */
    @Query("SELECT r FROM RapportApprovisionnement r WHERE r.structureId = :structureId AND r.deleteAt IS NULL AND r.createAt BETWEEN cast(:startDate as offsetdatetime) AND cast(:endDate as offsetdatetime)")
    Page<RapportApprovisionnement> findAllRapportApprovisionnementsByCreateDateBetween(
            @Param("startDate") OffsetDateTime startDate,
            @Param("endDate") OffsetDateTime endDate,
            @Param("structureId") String structureId,
            Pageable pageable);

    /**
     * Returns an empty Optional for an unknown id or for a row whose deleteAt is set.
     */
    Optional<RapportApprovisionnement> findByIdAndDeleteAtIsNull(String id);
}
