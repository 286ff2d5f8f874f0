/*
 * Records sync outcomes per structure through JdbcTemplate. Each recorded push or pull upserts the
 * structure's single sync_historique row: it stamps that direction's success time, adds the count
 * to one shared total_changes and keeps the larger last_version. A push also batch-inserts one
 * sync_conflict_log row per conflict. A null structure id records nothing.
 */
package com.pelralio.suite.store.sync.server;

import com.pelralio.suite.store.sync.dto.SyncPushResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Historique de synchronisation par structure (table sync_historique créée par ServerSyncMigration) :
 * dernier push / pull réussi, nombre cumulé de changements, dernière version ; les conflits d'un
 * push vont dans sync_conflict_log.
 */
@Slf4j
@Service
public class SyncHistoriqueService {

    /**
     * Example: a row with total_changes 5 and last_version 12 that receives a push of 3 changes at
     * version 10 ends with 8 and 12, and its last_success_pull_at is not touched.
     */
    private static final String UPSERT_PUSH = """
            INSERT INTO sync_historique (structure_id, last_success_push_at, total_changes, last_version, updated_at)
            VALUES (?, NOW(), ?, ?, NOW())
            ON CONFLICT (structure_id) DO UPDATE SET
                last_success_push_at = EXCLUDED.last_success_push_at,
                total_changes = sync_historique.total_changes + EXCLUDED.total_changes,
                last_version = GREATEST(sync_historique.last_version, EXCLUDED.last_version),
                updated_at = NOW()
            """;

    /**
     * Same upsert as the push one, but it stamps last_success_pull_at instead; both directions add
     * into the same total_changes.
     */
    private static final String UPSERT_PULL = """
            INSERT INTO sync_historique (structure_id, last_success_pull_at, total_changes, last_version, updated_at)
            VALUES (?, NOW(), ?, ?, NOW())
            ON CONFLICT (structure_id) DO UPDATE SET
                last_success_pull_at = EXCLUDED.last_success_pull_at,
                total_changes = sync_historique.total_changes + EXCLUDED.total_changes,
                last_version = GREATEST(sync_historique.last_version, EXCLUDED.last_version),
                updated_at = NOW()
            """;

    private static final String INSERT_CONFLICT = """
            INSERT INTO sync_conflict_log (structure_id, device_id, table_name, row_id, error_code, created_at)
            VALUES (?, ?, ?, ?, ?, NOW())
            """;

    private final JdbcTemplate jdbcTemplate;

    public SyncHistoriqueService(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /** Enregistre un push (même vide) et ses conflits éventuels. */
    @Transactional
    public void recordPushSuccess(UUID structureId, UUID deviceId, int appliedCount, long latestVersion,
            List<SyncPushResponse.ConflictItem> conflicts) {
        // A null structure returns quietly, with no write and no exception.
        if (structureId == null) {
            return;
        }
        // A negative count is clamped to 0, so a call never lowers the running total; the count is
        // passed as a long.
        jdbcTemplate.update(UPSERT_PUSH, structureId, (long) Math.max(appliedCount, 0), latestVersion);
        // With no conflicts the method ends after the upsert, without logging.
        if (conflicts == null || conflicts.isEmpty()) {
            return;
        }
        List<Object[]> rows = new ArrayList<>(conflicts.size());
        for (SyncPushResponse.ConflictItem c : conflicts) {
            String reason = c.getReason();
            // error_code is a varchar(255); a database error message can be longer
            String errorCode = reason != null && reason.length() > 255 ? reason.substring(0, 255) : reason;
            // deviceId is passed as given, even when null; each row also takes the conflict's
            // table name and row id.
            rows.add(new Object[] {structureId, deviceId, c.getTableName(), c.getId(), errorCode});
        }
        // The batch runs inside the same @Transactional method as the upsert above.
        jdbcTemplate.batchUpdate(INSERT_CONFLICT, rows);
        log.debug("Sync historique: push structure={} appliqués={} conflits={} v{}",
                structureId, appliedCount, conflicts.size(), latestVersion);
    }

    /** Enregistre un pull (première page seulement, côté appelant). */
    @Transactional
    public void recordPullSuccess(UUID structureId, int totalChanges, long latestVersion) {
        if (structureId == null) {
            return;
        }
        // The count is clamped as for a push, and the version can only raise last_version, never
        // lower it.
        jdbcTemplate.update(UPSERT_PULL, structureId, (long) Math.max(totalChanges, 0), latestVersion);
        log.debug("Sync historique: pull structure={} changements={} v{}", structureId, totalChanges, latestVersion);
    }
}
