package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.ProduitForfaits;

import java.util.List;

/**
 * Composition of the forfaits: one ProduitForfaits row per equipement of a forfait.
 */
public interface ProduitForfaitsService {

    /**
     * Saves the composition lines of a forfait and returns them saved.
     */
    List<ProduitForfaits> createProduitForfaitsList(List<ProduitForfaits> produitForfaits);

    /**
     * Live composition lines of a forfait; empty when the forfait has none.
     */
    List<ProduitForfaits> getProduitForfaitsByForfaitId(String forfaitId);

    /**
     * Soft-deletes every live line of the forfait (used before writing the new composition).
     */
    void deleteProduitForfaitsByForfaitId(String forfaitId);

    /**
     * Soft-deletes every live line that uses the equipement, in whichever forfait.
     */
    void deleteProduitForfaitsByEquipementId(String equipementId);
}
