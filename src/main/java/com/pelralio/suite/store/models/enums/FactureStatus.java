package com.pelralio.suite.store.models.enums;

/**
 * Payment state of an invoice or cart. OFFERT and DEGUSTATION invoices expect no payment;
 * EN_ATTENTE marks a cart put on hold at the till.
 */
public enum FactureStatus {
    PAYE,
    NON_PAYE,
    AVANCES,
    /**
     * Both this and DEGUSTATION expect no payment, yet they stay distinct states.
     */
    OFFERT,
    DEGUSTATION,
    EN_ATTENTE
}
