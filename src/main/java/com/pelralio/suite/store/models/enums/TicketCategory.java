package com.pelralio.suite.store.models.enums;

/**
 * Catégorie d'un ticket support (colonne support_ticket.category).
 */
public enum TicketCategory {
    TECHNIQUE,
    FACTURATION,
    /**
     * This is the catch-all for tickets that fit neither other category.
     */
    AUTRE
}
