/*
 * Server-side manual synchronization: applying pushed changes, serving changes to pull, and giving
 * a structure's latest suite data version as a boxed Long.
 */
package com.pelralio.suite.store.sync.server;

import com.pelralio.suite.store.sync.dto.SyncChangesResponse;
import com.pelralio.suite.store.sync.dto.SyncPullRequest;
import com.pelralio.suite.store.sync.dto.SyncPushRequest;
import com.pelralio.suite.store.sync.dto.SyncPushResponse;

import java.util.UUID;

/** Synchronisation manuelle côté serveur : push, pull et dernière version d'une structure. */
public interface SyncManualService {

    SyncPushResponse pushChanges(SyncPushRequest request);

    SyncChangesResponse pullChanges(SyncPullRequest request);

    Long getLatestSuiteDataVersion(UUID structureId);
}
