package com.pelralio.suite.store.services.compta;

import com.pelralio.suite.store.models.compta.ComptaEcriture;

import java.util.List;

/**
 * Déduction et contrôle du type de journal d'une saisie à partir de ses lignes.
 */
public interface ComptaEcritureJournalService {

    String deduireJournal(List<ComptaEcriture> lignes, String structureId);

    void assertJournalValide(String typeJournal, List<ComptaEcriture> lignes, String structureId);

    List<String> getJournauxDisponibles();
}
