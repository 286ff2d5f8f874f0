package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.PaymentHistory;

import java.util.List;
import java.util.Optional;

/** Historique des paiements d'abonnement (inscriptions et mises à niveau). */
public interface PaymentHistoryService {

    PaymentHistory createPaymentHistory(PaymentHistory paymentHistory);

    PaymentHistory updatePaymentHistory(PaymentHistory paymentHistory);

    Optional<PaymentHistory> getPaymentHistoryById(String id);

    Optional<PaymentHistory> getPaymentHistoryByLicenceKey(String licenceKey);

    /** Au plus un élément : le dernier paiement de l'abonnement. */
    List<PaymentHistory> getLastByAbonnementIdOrderByCreateAtDesc(String abonnementId);

    /** Au plus un élément : le dernier paiement de l'apiObjetId. */
    List<PaymentHistory> getLastByApiObjetIdOrderByCreateAtDesc(String apiObjetId);

    /** Paiements réussis du téléphone, du plus récent au plus ancien. */
    List<PaymentHistory> getPaymentHistoriesByCustomerPhoneAndPaymentStatusSucceeded(String phone);
}
