package com.pelralio.suite.store.models.enums;

/**
 * Statut d'un ticket support (colonne support_ticket.status); RESOLU, FERME et REJETE comptent comme clos.
 */
public enum TicketStatus {
    /**
     * Only OUVERT and EN_COURS are open, so a new constant must count as open or closed.
     */
    OUVERT,
    EN_COURS,
    RESOLU,
    FERME,
    REJETE
}
