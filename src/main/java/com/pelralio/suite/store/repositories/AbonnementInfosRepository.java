package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.AbonnementInfos;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/** Ligne unique (id 0) des tarifs et quotas d'abonnement. */
@Repository
public interface AbonnementInfosRepository extends JpaRepository<AbonnementInfos, Integer> {
}
