package com.pelralio.suite.store.models.enums;

/** Mode d'abonnement : gratuit, essai ou payant. */
public enum SubscriptionMode {
    FREE,
    TRIAL,
    DIRECT_PAYMENT
}
