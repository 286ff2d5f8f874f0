/*
 * Persists subscriptions, where a null deleteAt marks a live row. Only the methods whose name or
 * query mentions deleteAt filter on it.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.Abonnement;
import com.pelralio.suite.store.models.enums.SubscriptionMode;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface AbonnementRepository extends JpaRepository<Abonnement, String> {

    long countByDeleteAtIsNull();

    Page<Abonnement> findAllByDeleteAtIsNullOrderByCreateAtDesc(Pageable pageable);

    /**
     * A null or empty q returns every live row. Otherwise it does a case-insensitive substring
     * match on licenceKey or apiObjetId, so "ab" matches "X-AB12". Percent and underscore in q act
     * as LIKE wildcards.
     */
    @Query("SELECT a FROM Abonnement a\n" +
            "WHERE a.deleteAt IS NULL\n" +
            "  AND (:q IS NULL OR :q = ''\n" +
            "       OR LOWER(a.licenceKey) LIKE LOWER(CONCAT('%', :q, '%'))\n" +
            "       OR LOWER(a.apiObjetId) LIKE LOWER(CONCAT('%', :q, '%')))\n" +
            "ORDER BY a.createAt DESC\n")
    Page<Abonnement> searchActive(@Param("q") String q, Pageable pageable);

    /**
     * Expects at most one match; Spring Data raises an exception if several rows share the key.
     */
    Optional<Abonnement> findByLicenceKey(String licenceKey);

    Optional<Abonnement> findByApiObjetId(String apiObjetId);

    /**
     * Most recently updated first, with ties broken by newest creation.
     */
    List<Abonnement> findAllByApiObjetIdOrderByUpdateAtDescCreateAtDesc(String apiObjetId);

    List<Abonnement> findBySubscriptionMode(SubscriptionMode subscriptionMode);

    Page<Abonnement> findBySubscriptionMode(SubscriptionMode subscriptionMode, Pageable pageable);

    /**
     * Strictly after now; deleteAt is not checked.
     */
    @Query("SELECT a FROM Abonnement a WHERE a.expireAt > :now")
    List<Abonnement> findActiveAbonnements(@Param("now") OffsetDateTime now);

    /**
     * BETWEEN includes both start and end.
     */
    @Query("SELECT a FROM Abonnement a WHERE a.subscriptionMode = 'TRIAL' AND a.expireAt BETWEEN :start AND :end")
    List<Abonnement> findExpiringTrials(@Param("start") OffsetDateTime start, @Param("end") OffsetDateTime end);

    boolean existsByLicenceKey(String licenceKey);

    boolean existsByApiObjetId(String apiObjetId);


    /**
     * Returns a single row of four columns: all users with that apiObjetId, then the invoice
     * count, the invoice total and the report count for live rows created within the inclusive
     * window. COALESCE makes the total 0 when no invoice matches.
     */
    @Query(value = "SELECT " +
            "(SELECT COUNT(*) FROM user_account WHERE api_objet_id = :apiObjetId) AS nbr_user, " +
            "(SELECT COUNT(*) FROM facture WHERE api_objet_id = :apiObjetId" +
            "       AND delete_at IS NULL AND create_at BETWEEN :startMonth AND :endMonth) AS nbr_facture, " +
            "(SELECT COALESCE(SUM(montant_total), 0) FROM facture WHERE api_objet_id = :apiObjetId" +
            "       AND delete_at IS NULL AND create_at BETWEEN :startMonth AND :endMonth) AS facture_amount, " +
            "(SELECT COUNT(*) FROM rapport_vente WHERE api_objet_id = :apiObjetId" +
            "       AND delete_at IS NULL AND create_at BETWEEN :startMonth AND :endMonth) AS nbr_rapport",
            nativeQuery = true)
    List<Object[]> getUsageStatsForAbonnement(@Param("apiObjetId") String apiObjetId,
                                              @Param("startMonth") OffsetDateTime startMonth,
                                              @Param("endMonth") OffsetDateTime endMonth);

    /**
     * Half-open range: from the start of a month to the start of the next, it counts that month
     * with no overlap.
     */
    @Query("SELECT COUNT(a) FROM Abonnement a WHERE a.deleteAt IS NULL AND a.createAt >= :start AND a.createAt < :end")
    long countCreatedBetween(@Param("start") OffsetDateTime start, @Param("end") OffsetDateTime end);

    /**
     * Both bounds are inclusive; rows without an expiry are left out.
     */
    @Query("SELECT COUNT(a) FROM Abonnement a WHERE a.deleteAt IS NULL AND a.expireAt IS NOT NULL AND a.expireAt >= :from AND a.expireAt <= :to")
    long countExpiringBetween(@Param("from") OffsetDateTime from, @Param("to") OffsetDateTime to);

}
