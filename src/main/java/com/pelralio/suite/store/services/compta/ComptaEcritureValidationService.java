package com.pelralio.suite.store.services.compta;

import com.pelralio.suite.store.models.compta.ComptaEcriture;

import java.util.List;

/**
 * Validation métier d'une saisie avant sa comptabilisation.
 */
public interface ComptaEcritureValidationService {

    void validateSaisie(String structureId, String saisieId, List<ComptaEcriture> lignes);
}
