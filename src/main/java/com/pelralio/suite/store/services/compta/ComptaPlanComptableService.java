package com.pelralio.suite.store.services.compta;

import com.pelralio.suite.store.models.compta.ComptaComptePlan;

/**
 * Comptes du plan comptable d'une structure.
 */
public interface ComptaPlanComptableService {

    /** Compte non supprimé de la structure; lève une exception s'il est introuvable. */
    ComptaComptePlan getById(String structureId, String id);
}
