package com.pelralio.suite.store.sync.local;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Bilan d'une synchronisation locale : lignes poussées, conflits, lignes récupérées, version atteinte. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SyncLocalResult {

    private int pushedCount;
    private int conflictCount;
    private int pulledCount;
    /**
     * Primitive long, so it reads 0 when never set.
     */
    private long latestVersion;
    private boolean success;
    private String errorMessage;
}
