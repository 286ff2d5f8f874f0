package com.pelralio.suite.store.models.enums;

/** Famille d'activité d'un type de business (sert au regroupement des types proposés à l'inscription). */
public enum BusinessCategory {
    /**
     * Catch-all family is Autre; there is no separate unknown value.
     */
    Restauration,
    Commerce,
    Sante,
    Services,
    Autre
}
