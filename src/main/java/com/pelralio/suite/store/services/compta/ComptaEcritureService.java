package com.pelralio.suite.store.services.compta;

import com.pelralio.suite.store.models.compta.ComptaEcriture;
import com.pelralio.suite.store.models.compta.SaisieComptable;

import java.time.OffsetDateTime;
import java.util.List;

/**
 * Saisie manuelle des écritures comptables : saisies, lignes et validation.
 */
public interface ComptaEcritureService {

    SaisieComptable createSaisie(String structureId, String exerciceId, OffsetDateTime dateOperation,
                                 String reference, String numeroDossier);

    SaisieComptable getSaisieById(String structureId, String id);

    void deleteSaisie(String structureId, String id);

    ComptaEcriture addLigne(String structureId, String saisieId, ComptaEcriture ligne);

    ComptaEcriture updateLigne(String structureId, String id, ComptaEcriture data);

    void deleteLigne(String structureId, String id);

    ComptaEcriture getLigneById(String structureId, String id);

    List<ComptaEcriture> getLignesBySaisie(String structureId, String saisieId);

    void validerSaisie(String structureId, String saisieId);

    SaisieComptable createAndValidate(String structureId, String exerciceId, OffsetDateTime dateOperation,
                                      String reference, String numeroDossier, List<ComptaEcriture> lignes);
}
