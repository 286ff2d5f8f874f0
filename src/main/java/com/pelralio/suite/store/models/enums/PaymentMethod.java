package com.pelralio.suite.store.models.enums;

/** Moyen de paiement d'un abonnement. */
public enum PaymentMethod {
    /**
     * This is the only method, so every subscription payment goes through it.
     */
    PAWA_PAY
}
