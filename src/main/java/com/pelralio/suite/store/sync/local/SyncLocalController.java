/*
 * REST endpoints, active only in the local profile, for starting a local sync and polling its
 * progress. The POST endpoint validates and parses structureId, then hands SyncLocalService.sync
 * to the syncLocalExecutor and answers 202 without waiting. The sync result is never returned in
 * that response; clients read it through the progress endpoint, which asks SyncProgressService for
 * the state of a given structure and user.
 */
package com.pelralio.suite.store.sync.local;

import com.pelralio.suite.store.models.response.ReponseError;

import java.util.UUID;
import java.util.concurrent.Executor;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Déclenchement manuel de la synchronisation locale (depuis l'UI).
 */
@RestController
@RequestMapping("/api/sync/local")
@CrossOrigin(origins = "*")
@Profile("local")
public class SyncLocalController {

    private final SyncLocalService syncLocalService;
    private final SyncProgressService syncProgressService;
    /**
     * Resolved by name to syncLocalExecutor, so the sync runs on another thread and not on the
     * request thread.
     */
    private final Executor executor;

    public SyncLocalController(
            SyncLocalService syncLocalService,
            SyncProgressService syncProgressService,
            @Qualifier("syncLocalExecutor") Executor executor) {
        this.syncLocalService = syncLocalService;
        this.syncProgressService = syncProgressService;
        this.executor = executor;
    }

    /**
     * Lance la synchronisation pour la structure donnée.
     * Réponse immédiate (202 Accepted) ; la synchronisation s'exécute en tâche de fond.
     * L'UI peut interroger GET /progress pour afficher la progression.
     */
    @PostMapping("/run")
    public ResponseEntity<?> runSync(@RequestBody SyncLocalRunRequest request) {
        // A missing body, or a null or blank structureId, returns 400 before any parsing.
        if (request == null || request.getStructureId() == null || request.getStructureId().isBlank()) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, "structureId requis"));
        }
        try {
            // The value is trimmed and then parsed; a malformed UUID throws
            // IllegalArgumentException, which is answered with 400 "structureId invalide".
            final UUID structureId = UUID.fromString(request.getStructureId().trim());
            // A null or absent resetBefore counts as false.
            final boolean resetBefore = Boolean.TRUE.equals(request.getResetBefore());

            // Exceptions thrown by sync itself occur on the executor thread and never reach the
            // catches below; only errors raised while submitting the task do, and those give 500.
            executor.execute(() -> syncLocalService.sync(structureId, resetBefore));

            return ResponseEntity.status(HttpStatus.ACCEPTED).build();
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, "structureId invalide"));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Sync: " + e.getMessage()));
        }
    }

    /**
     * Progression de la synchronisation en cours pour la structure et l'utilisateur.
     */
    @GetMapping("/progress")
    public ResponseEntity<SyncProgress> getProgress(
            @RequestParam("structureId") UUID structureId,
            @RequestParam("userId") String userId) {
        // userId is passed through as given, without validation here.
        return ResponseEntity.ok(syncProgressService.getProgress(structureId, userId));
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SyncLocalRunRequest {
        /**
         * Kept as a String and parsed in runSync, so a malformed value reaches the 400
         * "structureId invalide" branch.
         */
        private String structureId;
        /** Si true, la synchro est lancée avec réinitialisation préalable. */
        private Boolean resetBefore;
    }
}
