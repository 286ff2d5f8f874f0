/*
 * Three possible states of a devis, with no attached data.
 */
package com.pelralio.suite.store.models.enums;

public enum DevisStatus {
    PAYE,
    NON_PAYE,
    REJETE
}
