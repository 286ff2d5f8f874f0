package com.pelralio.suite.store.sync.local;

import com.pelralio.suite.store.sync.dto.SyncChangesResponse.ChangeItem;

import java.util.List;

/** Applique en local une page de changements récupérés du serveur ; retourne le nombre de lignes appliquées. */
public interface PullApplier {

    /**
     * Receives the changes list of one SyncChangesResponse page.
     */
    int applyPullChanges(List<ChangeItem> changes, long latestVersion);
}
