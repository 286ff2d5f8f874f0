package com.pelralio.suite.store.sync.local;

import com.pelralio.suite.store.repositories.SyncLocalContextRepository;

import java.util.Optional;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Déclenche une synchronisation locale périodiquement en profil "local".
 * Résout la structure courante (CURRENT) depuis la DB et appelle SyncLocalService.sync.
 */
@Slf4j
@Component
@Profile("local")
@DependsOn("localSyncMigration")
public class SyncLocalScheduler {

    /** Intervalle en millisecondes entre deux synchros (ici 60 secondes). */
    private static final long DELAY_MS = 60_000L;

    private final SyncLocalService syncLocalService;
    private final SyncLocalContextRepository syncLocalContextRepository;

    public SyncLocalScheduler(
            SyncLocalService syncLocalService,
            SyncLocalContextRepository syncLocalContextRepository) {
        this.syncLocalService = syncLocalService;
        this.syncLocalContextRepository = syncLocalContextRepository;
    }

    /**
     * Exécute une synchro si un contexte CURRENT existe.
     * Silencieux si aucune structure n'est configurée.
     */
    @Scheduled(fixedDelay = DELAY_MS, initialDelay = 10_000L)
    public void runSyncSilent() {
        UUID structureId = resolveStructureId();
        if (structureId == null) {
            return;
        }
        try {
            // Periodic runs never request a reset.
            SyncLocalResult result = syncLocalService.sync(structureId, false);
            if (!result.isSuccess()) {
                System.err.println("Sync locale: " + result.getErrorMessage());
            }
        } catch (Exception e) {
            System.err.println(e);
            e.printStackTrace();
        }
    }

    /**
     * A missing CURRENT row and a null structureId both yield null, and the run is then skipped.
     */
    private UUID resolveStructureId() {
        return Optional.ofNullable(syncLocalContextRepository.findById("CURRENT").orElse(null))
                .map(SyncLocalContext::getStructureId)
                .orElse(null);
    }
}
