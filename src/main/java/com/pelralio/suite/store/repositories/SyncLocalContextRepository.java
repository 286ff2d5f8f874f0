package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.sync.local.SyncLocalContext;

import org.springframework.context.annotation.Profile;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Only the desktop (local) mode has a sync context; other profiles inject it as optional.
 */
@Repository
@Profile("local")
public interface SyncLocalContextRepository extends JpaRepository<SyncLocalContext, String> {
}
