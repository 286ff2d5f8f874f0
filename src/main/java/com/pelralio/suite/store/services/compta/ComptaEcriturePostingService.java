package com.pelralio.suite.store.services.compta;

/**
 * Comptabilisation des saisies : passage des lignes à VALIDE.
 */
public interface ComptaEcriturePostingService {

    /** Lève une exception si la ligne ne peut plus être modifiée (déjà validée). */
    void assertModifiable(String structureId, String ecritureId);

    void poster(String structureId, String saisieId);
}
