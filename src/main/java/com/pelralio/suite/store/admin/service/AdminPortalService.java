/*
 * Builds the admin portal's structure synchronization list with plain JDBC: one row per
 * non-deleted structure, with its last successful push and pull times and an activity flag
 * computed against a single UTC timestamp. Works whether or not the sync_historique table exists
 * yet.
 */
package com.pelralio.suite.store.admin.service;

import com.pelralio.suite.store.admin.dto.AdminStructureSyncRow;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/** Données du portail admin. */
@Service
public class AdminPortalService {

    private final JdbcTemplate jdbcTemplate;

    public AdminPortalService(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /** Une ligne par structure non supprimée, avec ses derniers push/pull réussis (sync_historique). */
    public List<AdminStructureSyncRow> loadStructureSyncRows() {
        // Taken once, so every row is judged against the same instant.
        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
        // sync_historique n'existe qu'une fois ServerSyncMigration passée (profils dev, prod, migration).
        Boolean hasHistory = jdbcTemplate.queryForObject(
                "SELECT to_regclass('public.sync_historique') IS NOT NULL", Boolean.class);
        // Without the table the query still returns four columns, with null timestamps, so the row
        // mapper stays the same and every row comes out inactive.
        String sql = Boolean.TRUE.equals(hasHistory)
                ? """
                  SELECT s.id, s.name, h.last_success_push_at, h.last_success_pull_at
                  FROM structure s
                  LEFT JOIN sync_historique h ON h.structure_id::text = s.id
                  WHERE s.delete_at IS NULL
                  """
                : "SELECT s.id, s.name, NULL::timestamptz, NULL::timestamptz FROM structure s WHERE s.delete_at IS NULL";
        // Columns are read by position: 1 id, 2 name, 3 push time, 4 pull time, matching both SQL
        // variants.
        return jdbcTemplate.query(sql, (rs, i) -> {
            OffsetDateTime pushAt = rs.getObject(3, OffsetDateTime.class);
            OffsetDateTime pullAt = rs.getObject(4, OffsetDateTime.class);
            return new AdminStructureSyncRow(
                    rs.getString(1), rs.getString(2), pushAt, pullAt,
                    AdminStructureSyncRow.isActive(pullAt, pushAt, now));
        });
    }
}
