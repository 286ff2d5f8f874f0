package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.StructureAssocier;

/**
 * Liaisons entre structures d'un même abonnement (autorisent les transferts de produits).
 */
public interface StructureAssocierService {

    /**
     * Lie la structure source et la structure destination dans les deux sens et renvoie la liaison
     * source vers destination.
     */
    StructureAssocier linkStructureTogether(StructureAssocier structureAssocier);
}
