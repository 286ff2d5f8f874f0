/*
 * Three filter values, parsed leniently from a string by fromParam.
 */
package com.pelralio.suite.store.models.enums;

public enum PeremptionStatusFilter {
    PERIME,
    EN_COURS,
    TOUS;

    /**
     * Trims and uppercases before matching, so " perime " gives PERIME; null, blank or unknown
     * input gives TOUS.
     */
    public static PeremptionStatusFilter fromParam(String value) {
        if (value == null || value.trim().isEmpty()) {
            return TOUS;
        }
        try {
            return PeremptionStatusFilter.valueOf(value.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            return TOUS; // valeur par défaut
        }
    }
}
