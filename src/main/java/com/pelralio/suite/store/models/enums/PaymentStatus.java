package com.pelralio.suite.store.models.enums;

/**
 * Statut d'un paiement d'abonnement. COMPLETED est lu par PaymentHistoryRepository.getTotalRevenue
 * à côté de SUCCEEDED.
 */
public enum PaymentStatus {
    PENDING,
    /**
     * Revenue totals read this and COMPLETED together, so both count as paid.
     */
    SUCCEEDED,
    COMPLETED,
    FAILED
}
