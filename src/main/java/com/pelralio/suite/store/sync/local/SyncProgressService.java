package com.pelralio.suite.store.sync.local;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/** Garde en mémoire la dernière progression publiée par structure. */
@Service
@Profile("local")
public class SyncProgressService {

    /**
     * A concurrent map, so publish and getProgress can run on different threads. Only the latest
     * progress per structure is kept, and entries are never removed.
     */
    private final Map<UUID, SyncProgress> progressByStructure = new ConcurrentHashMap<>();

    public void publish(UUID structureId, SyncProgress progress) {
        // A null structure or progress is ignored.
        if (structureId != null && progress != null) {
            progressByStructure.put(structureId, progress);
        }
    }

    /** La progression est celle de la structure, quel que soit l'utilisateur qui la consulte. */
    public SyncProgress getProgress(UUID structureId, String userId) {
        SyncProgress progress = structureId != null ? progressByStructure.get(structureId) : null;
        // When nothing has been published yet, the UI gets a state that is idle and not running,
        // at 0.
        return progress != null ? progress : new SyncProgress(false, false, 0, "idle", false, "");
    }
}
