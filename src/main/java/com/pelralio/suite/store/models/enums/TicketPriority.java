package com.pelralio.suite.store.models.enums;

/**
 * Priorité d'un ticket support (colonne support_ticket.priority), de la plus urgente à la moins urgente.
 */
public enum TicketPriority {
    /**
     * Keep this order, because compareTo follows ordinals: CRITIQUE sorts first and FAIBLE last.
     */
    CRITIQUE,
    HAUTE,
    MOYENNE,
    FAIBLE
}
