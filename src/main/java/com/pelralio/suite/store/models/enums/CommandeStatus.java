package com.pelralio.suite.store.models.enums;

/**
 * Order states; only TERMINE orders count in the financial stats.
 */
public enum CommandeStatus {
    EN_COURS,
    TERMINE,
    /**
     * Cancelled orders never reach the financial stats, like those still EN_COURS.
     */
    ANNULE
}
