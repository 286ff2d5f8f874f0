package com.pelralio.suite.store.models.enums;

/**
 * Direction of a stock movement: AJOUT adds, RETRAIT removes, REBON is a summary line whose
 * quantity is added as is. Stored by name (native SQL compares 'AJOUT', 'RETRAIT', 'REBON').
 */
public enum MouvementStockType {
    /**
     * Renaming a constant breaks the native queries that compare these names as text.
     */
    AJOUT,
    RETRAIT,
    REBON
}
