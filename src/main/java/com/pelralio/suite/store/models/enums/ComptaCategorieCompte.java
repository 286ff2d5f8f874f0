package com.pelralio.suite.store.models.enums;

/**
 * Catégorie d'un compte du plan comptable, lue pour déduire le journal d'une saisie.
 */
public enum ComptaCategorieCompte {
    PRODUIT,
    CHARGE,
    CLIENT,
    FOURNISSEUR,
    BANQUE,
    CAISSE,
    SALARIE,
    STOCK
}
