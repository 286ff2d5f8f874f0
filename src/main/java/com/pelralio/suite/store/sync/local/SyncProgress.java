package com.pelralio.suite.store.sync.local;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** État de la synchronisation en cours affiché par l'UI (GET /api/sync/local/progress). */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SyncProgress {

    /** Une synchronisation est en cours. */
    private boolean running;
    /** Phase push (true) ou pull (false). */
    private boolean pushing;
    /** Avancement global 0..100. */
    private int progress;
    /** Étape : start, collect-local, push n/m, after-push, pull n/m, done, error. */
    private String step;
    /**
     * Set in a published error state. The idle default from SyncProgressService has it false and
     * message empty.
     */
    private boolean error;
    private String message;
}
