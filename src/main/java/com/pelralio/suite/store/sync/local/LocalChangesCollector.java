/*
 * Gathers the locally modified rows of one structure so they can be pushed. localChangeTables
 * first reads the schema to find each public table with a local_change column and whether it also
 * has structure_id. collectLocalChanges then walks the caller's sync order, skips names missing
 * from that map, and reads each table's flagged rows as JSON text. Each row is parsed into a
 * column map and becomes a push item with its id and update_at. Output follows the sync order, and
 * everything runs in one read-only transaction.
 */
package com.pelralio.suite.store.sync.local;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.sync.dto.SyncPushRequest;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Lit les lignes marquées local_change=true de la structure, table par table dans l'ordre de sync,
 * avec toutes leurs colonnes en snake_case (row_to_json).
 */
@Slf4j
@Component
@Profile("local")
public class LocalChangesCollector {

    /**
     * A reusable Jackson type token so each JSON row is read as a map of column names to values.
     */
    private static final TypeReference<Map<String, Object>> ROW_TYPE = new TypeReference<>() {
    };

    private final ObjectMapper objectMapper = new ObjectMapper();

    @PersistenceContext
    private EntityManager entityManager;

    @Transactional(readOnly = true)
    public List<SyncPushRequest.ChangeItem> collectLocalChanges(UUID structureId, List<String> syncOrder) {
        List<SyncPushRequest.ChangeItem> changes = new ArrayList<>();
        Map<String, Boolean> hasStructureIdByTable = localChangeTables();
        // Tables that have local_change but are not in syncOrder are never read.
        for (String tableName : syncOrder) {
            Boolean hasStructureId = hasStructureIdByTable.get(tableName);
            if (hasStructureId == null) {
                continue;
            }
            // Wrapping in double quotes and doubling any embedded quote keeps the name a single
            // quoted identifier.
            String table = "\"" + tableName.replace("\"", "\"\"") + "\"";
            // La table structure n'a pas de structure_id : sa ligne est filtrée par son id.
            String filter = hasStructureId ? "t.structure_id::text = ?1" : "t.id::text = ?1";
            List<?> rows = entityManager.createNativeQuery("SELECT CAST(row_to_json(t.*) AS TEXT) FROM " + table
                    + " t WHERE t.local_change = true AND " + filter)
                    .setParameter(1, structureId.toString())
                    .getResultList();
            for (Object row : rows) {
                try {
                    // A row that fails to parse is logged and skipped, and the other rows are
                    // still collected.
                    Map<String, Object> rowData = objectMapper.readValue(row.toString(), ROW_TYPE);
                    Object id = rowData.get("id");
                    if (id == null) {
                        continue;
                    }
                    // The flag itself is not sent; update_at stays in rowData and is also copied
                    // to the item.
                    rowData.remove("local_change");
                    Object updateAt = rowData.get("update_at");
                    changes.add(new SyncPushRequest.ChangeItem(tableName, id.toString(), rowData,
                            updateAt != null ? updateAt.toString() : null));
                } catch (Exception e) {
                    log.warn("Ligne locale illisible dans {}: {}", tableName, e.getMessage());
                }
            }
        }
        return changes;
    }

    /** Tables ayant une colonne local_change, avec pour chacune la présence d'une colonne structure_id. */
    private Map<String, Boolean> localChangeTables() {
        // Returns one row per table that has local_change; the second column is true only if the
        // same table also has structure_id.
        List<?> rows = entityManager.createNativeQuery("SELECT table_name, bool_or(column_name = 'structure_id')"
                + " FROM information_schema.columns WHERE table_schema = 'public'"
                + " AND column_name IN ('local_change', 'structure_id')"
                + " GROUP BY table_name HAVING bool_or(column_name = 'local_change')")
                .getResultList();
        Map<String, Boolean> tables = new HashMap<>();
        for (Object row : rows) {
            Object[] cols = (Object[]) row;
            // A null flag from the driver is stored as false, so that table is filtered by its id.
            tables.put(cols[0].toString(), Boolean.TRUE.equals(cols[1]));
        }
        return tables;
    }
}
