package com.pelralio.suite.store.models.enums;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Mode d'intervention d'un ticket support (colonne support_ticket.intervention_type), avec un libellé court pour les listes.
 */
@Getter
@RequiredArgsConstructor
public enum TicketInterventionType {
    A_DISTANCE("Distance"),
    SUR_SITE("Site"),
    TELEPHONE("Tél.");

    /**
     * This is only a display label, e.g. TELEPHONE shows as "Tél.", and the constant name stays
     * unchanged.
     */
    private final String shortLabel;
}
