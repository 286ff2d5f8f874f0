package com.pelralio.suite.store.models.enums;

/**
 * States of an expense request; the EN_ATTENTTE spelling is the stored value.
 */
public enum DemandeDepenseState {
    /**
     * Keep the misspelling: renaming it stops stored rows from reading back.
     */
    EN_ATTENTTE,
    VALIDE,
    REJETE
}
