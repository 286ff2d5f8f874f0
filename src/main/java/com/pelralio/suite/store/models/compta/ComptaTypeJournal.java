package com.pelralio.suite.store.models.compta;

import java.util.Arrays;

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

    /**
     * Default display name of a journal of this category.
     */
    private final String label;

    /**
     * Equal to name(), and TypeJournalConfig stores the constant name too. Renaming a constant
     * changes both the API value and how stored rows load.
     */
    public String getApiValue() {
        return name();
    }

    /** Catégorie d'une valeur de l'UI; null si vide, IllegalArgumentException si inconnue. */
    public static ComptaTypeJournal fromApiValue(String value) {
        // Blank or null means no category, not an error.
        if (value == null || value.isBlank()) return null;
        // Input is trimmed but compared case-sensitively, so " VENTE " gives VENTE while "vente"
        // throws.
        return Arrays.stream(values()).filter(c -> c.getApiValue().equals(value.trim())).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Catégorie de journal inconnue : " + value
                        + ". Valeurs acceptées : " + Arrays.toString(values())));
    }
}
