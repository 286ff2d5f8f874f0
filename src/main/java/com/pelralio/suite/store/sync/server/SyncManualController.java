/*
 * Serves manual sync over HTTP under /api/sync/manual: push accepts client changes, pull returns
 * server changes, and latest-version reports the current version for one structure. Each handler
 * rejects missing required fields with 400 and a ReponseError, then delegates to
 * SyncManualService; any exception becomes a 500 whose message ends with the exception text.
 */
package com.pelralio.suite.store.sync.server;

import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.sync.dto.SyncChangesResponse;
import com.pelralio.suite.store.sync.dto.SyncPullRequest;
import com.pelralio.suite.store.sync.dto.SyncPushRequest;
import com.pelralio.suite.store.sync.dto.SyncPushResponse;

import java.util.Collections;
import java.util.UUID;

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

@RestController
@RequestMapping("/api/sync/manual")
@CrossOrigin(origins = "*")
@Profile({"dev", "prod", "migration"})
public class SyncManualController {

    private final SyncManualService syncManualService;

    public SyncManualController(SyncManualService syncManualService) {
        this.syncManualService = syncManualService;
    }
    /**
     * Reçoit les changements du client
     */
    @PostMapping("/push")
    public ResponseEntity<?> pushChanges(@RequestBody SyncPushRequest request) {
        try {
            // Only null is rejected for deviceId and changes; an empty changes value still goes
            // through to the service.
            if (request == null || request.getDeviceId() == null || request.getChanges() == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Les champs deviceId et changes sont requis"));
            }

            SyncPushResponse response = syncManualService.pushChanges(request);

            return ResponseEntity.ok(response);

        } catch (Exception e) {
            // Catches everything the service throws, so failures never reach Spring's own error
            // handling and the client always gets HTTP 500 with the exception message appended.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors du push: " + e.getMessage()));
        }
    }

    /**
     * Retourne au client les modifications du serveur
     */
    @PostMapping("/pull")
    public ResponseEntity<?> pullChanges(@RequestBody SyncPullRequest request) {
        try {
            // The checks run in order and return at the first failure, so a request missing
            // several fields reports only the first; structureId is only checked for null or empty
            // here.
            if (request.getStructureId() == null || request.getStructureId().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le paramètre structureId est requis"));
            }

            // syncOrder must be present and non-empty before the service is called.
            if (request.getSyncOrder() == null || request.getSyncOrder().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le paramètre syncOrder est requis"));
            }
            if (request.getDeviceId() == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le paramètre deviceId est requis"));
            }

            SyncChangesResponse response = syncManualService.pullChanges(request);

            return ResponseEntity.ok(response);

        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors du pull: " + e.getMessage()));
        }
    }

    /**
     * Récupère la dernière version de synchronisation
     */

    @GetMapping("/latest-version")


    public ResponseEntity<?> getLatestVersion(


            @RequestParam(name = "structureId") String structureId



    ) {
        try {
            // UUID.fromString throws IllegalArgumentException on a malformed id, which lands in
            // the catch below and yields 500, not 400.
            Long version = syncManualService.getLatestSuiteDataVersion(UUID.fromString(structureId));
            // Wraps the result as a single-key JSON object under latestSuiteDataVersion;
            // singletonMap accepts null, so a null version from the service is sent as a null
            // value.
            return ResponseEntity.ok(Collections.singletonMap("latestSuiteDataVersion", version));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la récupération de la version: " + e.getMessage()));
        }
    }
}
