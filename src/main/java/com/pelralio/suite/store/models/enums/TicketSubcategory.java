package com.pelralio.suite.store.models.enums;

/**
 * Sous-catégorie d'un ticket support (colonne support_ticket.subcategory).
 */
public enum TicketSubcategory {
    /**
     * This AUTRE is a separate constant from TicketCategory.AUTRE.
     */
    BUG,
    DEMANDE,
    AUTRE
}
