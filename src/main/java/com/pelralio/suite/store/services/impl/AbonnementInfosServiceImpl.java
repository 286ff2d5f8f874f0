/*
 * Keeps subscription information as a single row with the fixed key 0, which all three methods
 * use. Reads return an Optional that is empty when the row is missing. An update replaces the
 * stored row with the caller's object but refuses to run if the row does not exist yet, so this
 * service never creates it.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.AbonnementInfos;
import com.pelralio.suite.store.repositories.AbonnementInfosRepository;
import com.pelralio.suite.store.services.AbonnementInfosService;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implémentation du service de gestion des informations d'abonnement.
 */
@Service
public class AbonnementInfosServiceImpl implements AbonnementInfosService {

    private static final int ABONNEMENT_INFOS_ID = 0;

    private final AbonnementInfosRepository abonnementInfosRepository;

    @Autowired
    public AbonnementInfosServiceImpl(AbonnementInfosRepository abonnementInfosRepository) {
        this.abonnementInfosRepository = abonnementInfosRepository;
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<AbonnementInfos> getAbonnementInfos() {
        // An empty Optional means the row is absent; no exception is thrown.
        return abonnementInfosRepository.findById(ABONNEMENT_INFOS_ID);
    }

    @Override
    public AbonnementInfos updateAbonnementInfos(AbonnementInfos abonnementInfos) {
        // Forcer l'ID à être toujours 0 (singleton)
        abonnementInfos.setId(ABONNEMENT_INFOS_ID);
        
        // Vérifier si l'enregistrement existe déjà
        if (!abonnementInfosRepository.existsById(ABONNEMENT_INFOS_ID)) {
            // The check runs after the id is forced to 0, so update can only overwrite the
            // existing row and never inserts one.
            throw new IllegalStateException("Les informations d'abonnement n'existent pas. Veuillez exécuter la migration de base de données.");
        }
        
        // Saving under the existing key writes the whole caller object over the stored row,
        // including any fields the caller left empty.
        return abonnementInfosRepository.save(abonnementInfos);
    }

    @Override
    @Transactional(readOnly = true)
    public boolean exists() {
        return abonnementInfosRepository.existsById(ABONNEMENT_INFOS_ID);
    }
}
