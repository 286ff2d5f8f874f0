package com.pelralio.suite.store.admin.dto;

import com.pelralio.suite.store.models.enums.SubscriptionMode;

import java.time.OffsetDateTime;

/** Compteurs d'utilisation et quotas d'un abonnement, tels que persistés ; seul expired est calculé. */
public record AdminAbonnementUsageStats(
        String abonnementId,
        SubscriptionMode subscriptionMode,
        OffsetDateTime expireAt,
        boolean expired,
        Integer nbrUser,
        Integer freeModeMaxUser,
        Integer nbrFacture,
        Integer freeModeMaxFacture,
        Double factureAmountThisMonth,
        Double freeModeMaxFactureAmountPeerMonth,
        String currency,
        Integer nbrShop,
        Integer maxStructure,
        Integer nbrInventaireThisMonth,
        Integer freeModeMaxInventairePeerMonth,
        Integer nbrRapportThisMonth,
        Integer freeModeMaxRapportPeerMonth
) {
}
