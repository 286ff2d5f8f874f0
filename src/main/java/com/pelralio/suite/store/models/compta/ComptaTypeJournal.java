package com.pelralio.suite.store.models.compta;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Catégorie d'un journal comptable; apiValue est la valeur échangée avec l'UI (égale au nom de la constante,
 * pour que le paramètre de requête revienne en enum), label le nom par défaut du journal.
 */
@Getter
@RequiredArgsConstructor
public enum ComptaTypeJournal {
    VENTE("Ventes"),
    ACHAT("Achats"),
    TRESORERIE("Trésorerie"),
    GENERAL("Opérations diverses"),
    SITUATION("Situation"),
    SALAIRE("Salaires"),
    STOCK("Stocks"),
    HAO("Hors activités ordinaires");

    private final String label;

    public String getApiValue() {
        return name();
    }
}
