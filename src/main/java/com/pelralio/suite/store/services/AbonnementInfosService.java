package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.AbonnementInfos;

import java.util.Optional;

/** Tarifs et quotas des abonnements (ligne unique d'id 0). */
public interface AbonnementInfosService {

    Optional<AbonnementInfos> getAbonnementInfos();

    AbonnementInfos updateAbonnementInfos(AbonnementInfos abonnementInfos);

    boolean exists();
}
