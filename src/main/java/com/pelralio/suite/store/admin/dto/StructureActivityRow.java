/*
 * Carries one row of per-structure activity for the admin views. It holds the latest invoice, user
 * login, sighting and successful pull and push times, and the sync state. It also holds the linked
 * subscription's mode, expiry, expired flag and id, plus an open-ticket summary with count,
 * priority, intervention and a ticket id.
 */
package com.pelralio.suite.store.admin.dto;

import java.time.OffsetDateTime;

public record StructureActivityRow(
        String structureId,
        String structureName,
        String apiObjetId,
        OffsetDateTime lastFactureCreatedAt,
        OffsetDateTime lastUserConnectedAt,
        OffsetDateTime lastSeenAt,
        OffsetDateTime lastSuccessPullAt,
        OffsetDateTime lastSuccessPushAt,
        boolean syncActive,
        String abonnementSubscriptionMode,
        OffsetDateTime abonnementExpireAt,
        boolean hasAbonnementLinked,
        boolean abonnementExpired,
        String abonnementId,
        boolean hasOpenTicket,
        String openTicketPriority,
        String openTicketIntervention,
        int openTicketCount,
        String openTicketId
) {
}
