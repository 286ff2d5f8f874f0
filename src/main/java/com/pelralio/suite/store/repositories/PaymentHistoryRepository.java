package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.PaymentHistory;
import com.pelralio.suite.store.models.enums.PaymentStatus;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Repository pour la gestion de l'historique des paiements
 */
@Repository
public interface PaymentHistoryRepository extends JpaRepository<PaymentHistory, String> {

    /**
     * Trouve un paiement par sa référence de transaction
     */
    Optional<PaymentHistory> findByTransactionReference(String transactionReference);

    /**
     * Trouve tous les paiements d'un abonnement
     */
    List<PaymentHistory> findByAbonnementId(String abonnementId);

    /**
     * Trouve tous les paiements par statut
     */
    List<PaymentHistory> findByPaymentStatus(PaymentStatus paymentStatus);

    /**
     * Trouve tous les paiements par statut avec pagination
     */
    Page<PaymentHistory> findByPaymentStatus(PaymentStatus paymentStatus, Pageable pageable);

    /**
     * Trouve tous les paiements d'une API (API Object)
     */
    @Query("SELECT ph FROM PaymentHistory ph WHERE ph.apiObjetId = :apiObjetId ORDER BY ph.createAt DESC")
    List<PaymentHistory> findByApiObjetIdOrderByCreateAtDesc(@Param("apiObjetId") String apiObjetId);

    /**
     * LIMIT in JPQL keeps at most one row, so the list is empty or holds only the most recent
     * payment.
     */
    @Query("SELECT ph FROM PaymentHistory ph WHERE ph.apiObjetId = :apiObjetId ORDER BY ph.createAt DESC LIMIT 1")
    List<PaymentHistory> findLastByApiObjetIdOrderByCreateAtDesc(@Param("apiObjetId") String apiObjetId);

    /**
     * Holds at most the most recent payment of the subscription; empty if it has none.
     */
    @Query("SELECT ph FROM PaymentHistory ph WHERE ph.abonnementId = :abonnementId ORDER BY ph.createAt DESC LIMIT 1")
    List<PaymentHistory> findLastByAbonnementIdOrderByCreateAtDesc(@Param("abonnementId") String abonnementId);

    /**
     * Trouve les paiements d'un abonnement par statut
     */
    @Query("SELECT ph FROM PaymentHistory ph WHERE ph.abonnementId = :abonnementId AND ph.paymentStatus = :status")
    List<PaymentHistory> findByAbonnementIdAndStatus(@Param("abonnementId") String abonnementId,
                                                      @Param("status") PaymentStatus status);

    /**
     * Trouve les paiements d'un abonnement avec pagination, triés par date de création décroissante
     */
    Page<PaymentHistory> findByAbonnementIdOrderByCreateAtDesc(String abonnementId, Pageable pageable);

    /**
     * Trouve les paiements dans une période donnée
     */
    @Query("SELECT ph FROM PaymentHistory ph WHERE ph.createAt BETWEEN :startDate AND :endDate")
    List<PaymentHistory> findPaymentsBetweenDates(@Param("startDate") OffsetDateTime startDate,
                                                   @Param("endDate") OffsetDateTime endDate);

    /**
     * Calcule le montant total des revenus
     */
    @Query("SELECT COALESCE(SUM(ph.amount), 0) FROM PaymentHistory ph WHERE ph.paymentStatus = 'COMPLETED' OR ph.paymentStatus = 'SUCCEEDED'")
    Double getTotalRevenue();

    /**
     * Vérifie si une référence de transaction existe
     */
    boolean existsByTransactionReference(String transactionReference);

    /**
     * A unique result is expected: more than one payment with the same licence key makes the call
     * throw.
     */
    Optional<PaymentHistory> findByLicenceKey(String licenceKey);

    /**
     * Status is compared with the literal 'SUCCEEDED', so COMPLETED payments are excluded here,
     * unlike in getTotalRevenue.
     */
    @Query("SELECT ph FROM PaymentHistory ph WHERE ph.customerPhone = :phone AND ph.paymentStatus = 'SUCCEEDED' ORDER BY ph.createAt DESC")
    List<PaymentHistory> findByCustomerPhoneAndPaymentStatusSucceededOrderByCreateAtDesc(@Param("phone") String phone);
}
