package com.pelralio.suite.store.sync.local;

import com.pelralio.suite.store.models.Structure;

import java.util.UUID;

/** Synchronisation du poste local avec l'API centrale (profil local). */
public interface SyncLocalService {

    /** Push des changements locaux puis pull des changements du serveur pour la structure. */
    SyncLocalResult sync(UUID structureId, boolean resetBefore);

    /** Fusionne les données initiales (abonnement, structures, comptes...) avec le serveur central. */
    void syncCompletedInitialDatasWithCentral(Structure structure);
}
