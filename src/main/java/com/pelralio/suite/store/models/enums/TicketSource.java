package com.pelralio.suite.store.models.enums;

/**
 * Origine d'un ticket support (colonne support_ticket.source).
 */
public enum TicketSource {
    /**
     * These two are the only origins a ticket can record.
     */
    ADMIN,
    APPLICATION
}
