/*
 * Keeps a per-device record of rows that could not be synchronised. Server conflicts and local
 * issues both go through the private save, which updates the open record for the same structure,
 * device, table and row instead of adding another. Records are listed newest first and are closed
 * with markResolved. A later failure on a row whose record is resolved creates a fresh record.
 */
package com.pelralio.suite.store.sync.local;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.sync.dto.SyncPushResponse;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Enregistre, liste et résout les conflits de la synchro manuelle. Un conflit non résolu sur la même
 * ligne est mis à jour plutôt que dupliqué.
 */
@Slf4j
@Service
@Profile("local")
public class SyncManualConflictService {

    private final ObjectMapper objectMapper = new ObjectMapper();

    @PersistenceContext
    private EntityManager entityManager;

    @Transactional
    public void saveConflicts(UUID structureId, UUID deviceId, List<SyncPushResponse.ConflictItem> conflicts) {
        // A null list is ignored; an empty list simply saves nothing.
        if (conflicts == null) {
            return;
        }
        for (SyncPushResponse.ConflictItem item : conflicts) {
            // A missing reason is stored as CONFLICT.
            String reason = item.getReason() != null ? item.getReason() : "CONFLICT";
            String code = reason;
            String message = null;
            int colon = reason.indexOf(':');
            if (colon > 0) {
                // The text before the first colon becomes the code and the rest the message.
                // "DATA_INTEGRITY_VIOLATION: duplicate key" gives code DATA_INTEGRITY_VIOLATION
                // and message "duplicate key". With no colon, or a colon at index 0, the whole
                // reason stays the code and the message is null.
                code = reason.substring(0, colon).trim();
                message = reason.substring(colon + 1).trim();
            }
            String serverRow = null;
            if (item.getServerRow() != null && !item.getServerRow().isEmpty()) {
                try {
                    serverRow = objectMapper.writeValueAsString(item.getServerRow());
                } catch (Exception e) {
                    // If JSON serialisation fails, the map's toString output is stored so the
                    // server row is still kept.
                    serverRow = String.valueOf(item.getServerRow());
                }
            }
            save(structureId, deviceId, item.getTableName(), item.getId(), code, message, serverRow);
        }
    }

    @Transactional
    public void saveLocalIssue(UUID structureId, UUID deviceId, String tableName, String rowId, String errorCode,
            String errorMessage) {
        // Local issues carry no server row, so an open record reused here loses its earlier
        // server_row.
        save(structureId, deviceId, tableName, rowId, errorCode, errorMessage, null);
    }

    @Transactional(readOnly = true)
    public List<SyncManualConflict> listUnresolved(UUID structureId, UUID deviceId) {
        // Only this device's records for the structure are returned.
        return entityManager.createQuery("SELECT c FROM SyncManualConflict c WHERE c.structureId = :s"
                + " AND c.deviceId = :d AND c.resolved = false ORDER BY c.createdAt DESC", SyncManualConflict.class)
                .setParameter("s", structureId).setParameter("d", deviceId).getResultList();
    }

    @Transactional(readOnly = true)
    public List<SyncManualConflict> listAll(UUID structureId, UUID deviceId) {
        return entityManager.createQuery("SELECT c FROM SyncManualConflict c WHERE c.structureId = :s"
                + " AND c.deviceId = :d ORDER BY c.createdAt DESC", SyncManualConflict.class)
                .setParameter("s", structureId).setParameter("d", deviceId).getResultList();
    }

    /** Sans effet si l'id est inconnu. */
    @Transactional
    public void markResolved(UUID conflictId) {
        // A null or unknown id does nothing, and a record that is already resolved keeps its first
        // resolvedAt.
        SyncManualConflict conflict = conflictId != null ? entityManager.find(SyncManualConflict.class, conflictId) : null;
        if (conflict != null && !conflict.isResolved()) {
            conflict.setResolved(true);
            conflict.setResolvedAt(OffsetDateTime.now());
        }
    }

    private void save(UUID structureId, UUID deviceId, String tableName, String rowId, String errorCode,
            String errorMessage, String serverRow) {
        SyncManualConflict conflict = entityManager.createQuery("SELECT c FROM SyncManualConflict c"
                + " WHERE c.structureId = :s AND c.deviceId = :d AND c.tableName = :t AND c.rowId = :r"
                + " AND c.resolved = false", SyncManualConflict.class)
                .setParameter("s", structureId).setParameter("d", deviceId)
                .setParameter("t", tableName).setParameter("r", rowId)
                .getResultStream().findFirst().orElseGet(SyncManualConflict::new);
        conflict.setStructureId(structureId);
        conflict.setDeviceId(deviceId);
        conflict.setTableName(tableName);
        conflict.setRowId(rowId);
        conflict.setErrorCode(errorCode);
        conflict.setErrorMessage(errorMessage);
        conflict.setServerRow(serverRow);
        // createdAt is reset on every occurrence, so listings order records by their latest
        // failure.
        conflict.setCreatedAt(OffsetDateTime.now());
        if (conflict.getId() == null) {
            // A new record is persisted, and @PrePersist gives it an id. A found record is already
            // managed, so its changes are flushed when the transaction commits.
            entityManager.persist(conflict);
        }
        log.debug("Conflit de sync enregistré: {}#{} ({})", tableName, rowId, errorCode);
    }
}
