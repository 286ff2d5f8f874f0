/*
 * Keeps one row per structure in sync_local_metadata, holding the device id and the last version
 * pulled, all through native SQL on the JPA EntityManager. getOrCreateDeviceId is the call that
 * creates a structure's row. Until then, getLastPulledVersion returns 0 and
 * updateLastPulledVersion changes nothing. Reads and updates match on structure and device
 * together, while the reset matches on structure alone.
 */
package com.pelralio.suite.store.sync.local;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.List;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Métadonnées de sync du poste, une ligne par structure dans sync_local_metadata (créée par
 * localSyncMigration) : identifiant d'appareil et dernière version tirée du serveur. L'identifiant
 * d'appareil est celui de l'installation : une nouvelle structure reprend celui déjà attribué.
 */
@Service
@Profile("local")
public class SyncMetadataLocalService {

    @PersistenceContext
    private EntityManager entityManager;

    @Transactional
    public UUID getOrCreateDeviceId(UUID structureId) {
        // Ids go in as text and are cast to uuid in SQL, and device_id comes back as text, so no
        // driver mapping of the uuid type is involved.
        List<?> rows = entityManager.createNativeQuery(
                "SELECT device_id::text FROM sync_local_metadata WHERE structure_id = CAST(?1 AS uuid)")
                .setParameter(1, structureId.toString())
                .getResultList();
        if (!rows.isEmpty()) {
            return UUID.fromString(rows.get(0).toString());
        }
        // With no row yet for this structure, the device id of the row with the oldest updated_at
        // is reused, so a new structure keeps the id already given to the installation; only an
        // empty table makes a random one.
        List<?> any = entityManager.createNativeQuery(
                "SELECT device_id::text FROM sync_local_metadata ORDER BY updated_at LIMIT 1").getResultList();
        UUID deviceId = any.isEmpty() ? UUID.randomUUID() : UUID.fromString(any.get(0).toString());
        // The new row starts at version 0; if a row for the structure appeared meanwhile, ON
        // CONFLICT turns the insert into a no-op instead of a key error.
        entityManager.createNativeQuery("INSERT INTO sync_local_metadata (structure_id, device_id, last_pulled_version,"
                + " updated_at) VALUES (CAST(?1 AS uuid), CAST(?2 AS uuid), 0, now()) ON CONFLICT (structure_id) DO NOTHING")
                .setParameter(1, structureId.toString())
                .setParameter(2, deviceId.toString())
                .executeUpdate();
        return deviceId;
    }

    @Transactional(readOnly = true)
    public long getLastPulledVersion(UUID deviceId, UUID structureId) {
        List<?> rows = entityManager.createNativeQuery("SELECT last_pulled_version FROM sync_local_metadata"
                + " WHERE structure_id = CAST(?1 AS uuid) AND device_id = CAST(?2 AS uuid)")
                .setParameter(1, structureId.toString())
                .setParameter(2, deviceId.toString())
                .getResultList();
        // A missing row and a null version both read as 0, so the next pull starts from the
        // beginning; the value is read as a Number because its Java type follows the column type.
        return rows.isEmpty() || rows.get(0) == null ? 0L : ((Number) rows.get(0)).longValue();
    }

    @Transactional
    public void updateLastPulledVersion(UUID deviceId, UUID structureId, long version) {
        // Both structure and device must match; if no row matches, the update affects nothing and
        // raises no error.
        entityManager.createNativeQuery("UPDATE sync_local_metadata SET last_pulled_version = ?1, updated_at = now()"
                + " WHERE structure_id = CAST(?2 AS uuid) AND device_id = CAST(?3 AS uuid)")
                .setParameter(1, version)
                .setParameter(2, structureId.toString())
                .setParameter(3, deviceId.toString())
                .executeUpdate();
    }

    /** La prochaine synchro tirera tout depuis la version 0. */
    @Transactional
    public void resetLastPulledVersion(UUID structureId) {
        entityManager.createNativeQuery("UPDATE sync_local_metadata SET last_pulled_version = 0, updated_at = now()"
                + " WHERE structure_id = CAST(?1 AS uuid)")
                .setParameter(1, structureId.toString())
                .executeUpdate();
    }
}
