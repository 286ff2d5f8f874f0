/*
 * Applies changes pulled from the central server to the local PostgreSQL database as native SQL
 * built at run time. Each change item runs in its own new transaction with app.sync_apply set to
 * true. A failure is logged and that item is skipped, and items applied earlier stay committed.
 * For each item, the table's columns are read once per call from information_schema, and the row
 * is inserted or updated depending on whether its id already exists. Map keys are converted from
 * camelCase to snake_case, then matched against those columns. Values are sent as text parameters,
 * cast to each column's declared type from pg_attribute.
 */
package com.pelralio.suite.store.sync.local;

import com.pelralio.suite.store.sync.dto.SyncChangesResponse.ChangeItem;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.lang.reflect.Array;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Applique les changements récupérés du serveur central vers la base locale.
 * Chaque changement est appliqué dans une transaction requires_new avec app.sync_apply positionné.
 */
@Slf4j
@Component
@Profile("local")
public class PullApplierImpl implements PullApplier {

    /**
     * The injected EntityManager is bound to the current transaction, so native queries run inside
     * transactionTemplate.execute join the new transaction it opens.
     */
    @PersistenceContext
    private EntityManager entityManager;

    private final TransactionTemplate transactionTemplate;

    public PullApplierImpl(PlatformTransactionManager transactionManager) {
        this.transactionTemplate = new TransactionTemplate(transactionManager);
        // REQUIRES_NEW makes each item commit or roll back on its own, even when the caller
        // already holds a transaction.
        this.transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
    }

    @Override
    public int applyPullChanges(List<ChangeItem> changes, long latestVersion) {
        // Null or empty input returns 0 without opening any transaction.
        if (changes == null || changes.isEmpty()) {
            return 0;
        }
        // Lives for one call only and is keyed by table name, so each table's columns are queried
        // once per batch; an empty set for an unknown table is cached too.
        Map<String, Set<String>> columnCache = new HashMap<>();
        int applied = 0;
        for (ChangeItem item : changes) {
            try {
                // The Boolean from applyOne is returned here; an exception inside rolls back only
                // this item's transaction and reaches the catch below.
                Boolean ok = transactionTemplate.execute(status -> {
                    setSyncApply(true);
                    try {
                        return applyOne(item, columnCache);
                    } finally {
                        // Runs in finally so the flag is reset even when applyOne throws.
                        setSyncApply(false);
                    }
                });
                // A null or false result is not counted; false means the table has no known
                // columns.
                if (Boolean.TRUE.equals(ok)) {
                    applied++;
                }
            } catch (Exception e) {
                // The loop continues with the next item, so the returned count excludes failed
                // ones.
                log.warn("Apply failed {} {}: {}", item.getTableName(), item.getId(), e.getMessage());
            }
        }
        return applied;
    }

    /**
     * The third argument of set_config, true, keeps the value only until the current transaction
     * ends. Errors are logged at trace level and swallowed, so the apply goes ahead even when the
     * flag could not be set.
     */
    private void setSyncApply(boolean on) {
        try {
            entityManager.createNativeQuery("SELECT set_config('app.sync_apply', ?, true)")
                    .setParameter(1, on ? "true" : "false")
                    .getSingleResult();
        } catch (Exception e) {
            log.trace("set_config app.sync_apply: {}", e.getMessage());
        }
    }

    /**
     * Returns true once an INSERT or UPDATE has run, and false only when the table has no columns
     * in the public schema. A null rowData is treated as an empty map.
     */
    private boolean applyOne(ChangeItem item, Map<String, Set<String>> columnCache) {
        String table = item.getTableName();
        String id = item.getId();
        Map<String, Object> rowData = item.getRowData() != null ? item.getRowData() : new HashMap<>();
        Set<String> columns = columnCache.computeIfAbsent(table, this::loadTableColumns);
        if (columns.isEmpty()) {
            return false;
        }
        // Comparing id::text with the string id lets one query match uuid, numeric or text id
        // columns.
        boolean exists = !entityManager.createNativeQuery(
                "SELECT 1 FROM " + escapeTableName(table) + " WHERE id::text = ?")
                .setParameter(1, id)
                .getResultList()
                .isEmpty();
        if (!exists) {
            insertRow(table, rowData, columns);
        } else {
            updateRow(table, id, rowData, columns);
        }
        return true;
    }

    /**
     * Only the public schema is searched, and names come back exactly as stored, so the lookups
     * that follow use lowercase snake_case keys.
     */
    private Set<String> loadTableColumns(String tableName) {
        List<?> rows = entityManager.createNativeQuery(
                "SELECT column_name FROM information_schema.columns WHERE table_schema = 'public' AND table_name = ?")
                .setParameter(1, tableName)
                .getResultList();
        Set<String> set = new HashSet<>(rows.size());
        for (Object r : rows) {
            set.add(r.toString());
        }
        return set;
    }

    /**
     * attnum > 0 drops system columns and NOT attisdropped drops deleted ones. format_type returns
     * the full declared type, such as character varying(50), which is then used as a CAST target.
     * Unlike the column set, this is queried again on each insert or update.
     */
    private Map<String, String> loadColumnTypes(String tableName) {
        List<?> rows = entityManager.createNativeQuery(
                "SELECT a.attname::text, format_type(a.atttypid, a.atttypmod) FROM pg_attribute a"
                        + " JOIN pg_class c ON c.oid = a.attrelid JOIN pg_namespace n ON n.oid = c.relnamespace"
                        + " WHERE n.nspname = 'public' AND c.relname = ? AND a.attnum > 0 AND NOT a.attisdropped")
                .setParameter(1, tableName)
                .getResultList();
        Map<String, String> types = new HashMap<>(rows.size());
        for (Object r : rows) {
            Object[] cols = (Object[]) r;
            types.put(cols[0].toString(), cols[1].toString());
        }
        return types;
    }

    /**
     * A null value becomes the literal NULL and adds no parameter, which keeps params aligned with
     * the ? markers. For example, 42 on an integer column yields CAST(? AS integer) with the
     * parameter "42". A null type gives a bare ?.
     */
    private String placeholder(Object value, String type, List<Object> params) {
        String text = formatValue(value);
        if (text == null) {
            return "NULL";
        }
        params.add(text);
        return type != null ? "CAST(? AS " + type + ")" : "?";
    }

    private void executeWithParams(String sql, List<Object> params) {
        Query query = entityManager.createNativeQuery(sql);
        for (int i = 0; i < params.size(); i++) {
            // Parameters are bound 1-based, in the order placeholder appended them.
            query.setParameter(i + 1, params.get(i));
        }
        query.executeUpdate();
    }

    /**
     * Columns follow the iteration order of rowData, and keys with no matching column are dropped.
     * For example, the key prixUnitaire maps to prix_unitaire.
     */
    private void insertRow(String tableName, Map<String, Object> rowData, Set<String> existingColumns) {
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(escapeTableName(tableName)).append(" (");
        StringBuilder values = new StringBuilder(" VALUES (");
        Map<String, String> types = loadColumnTypes(tableName);
        List<Object> params = new ArrayList<>();
        boolean first = true;
        for (Map.Entry<String, Object> e : rowData.entrySet()) {
            String col = toSnake(e.getKey());
            if (!existingColumns.contains(col)) {
                continue;
            }
            if (!first) {
                sql.append(", ");
                values.append(", ");
            }
            sql.append(escapeColumnName(col));
            Object val = e.getValue();
            // Only when the key is present with a null value: the inserted row gets false instead
            // of NULL.
            if ("local_change".equals(col) && val == null) {
                val = Boolean.FALSE;
            }
            values.append(placeholder(val, types.get(col), params));
            first = false;
        }
        sql.append(")").append(values).append(")");
        executeWithParams(sql.toString(), params);
    }

    private void updateRow(String tableName, String id, Map<String, Object> rowData, Set<String> existingColumns) {
        StringBuilder sql = new StringBuilder("UPDATE ").append(escapeTableName(tableName)).append(" SET ");
        Map<String, String> types = loadColumnTypes(tableName);
        List<Object> params = new ArrayList<>();
        boolean first = true;
        for (Map.Entry<String, Object> e : rowData.entrySet()) {
            String col = toSnake(e.getKey());
            // id is skipped because it goes into the WHERE clause; local_change is skipped because
            // the second statement below sets it.
            if ("id".equals(col) || !existingColumns.contains(col) || "local_change".equals(col)) {
                continue;
            }
            if (!first) {
                sql.append(", ");
            }
            sql.append(escapeColumnName(col)).append(" = ").append(placeholder(e.getValue(), types.get(col), params));
            first = false;
        }
        // Appended last, so its parameter is the final one in params.
        sql.append(" WHERE id = ").append(placeholder(id, types.get("id"), params));
        executeWithParams(sql.toString(), params);

        // A separate statement, in the same transaction, resets local_change to false for this row
        // whatever the server sent, but only when the table has that column.
        if (existingColumns.contains("local_change")) {
            List<Object> idParams = new ArrayList<>();
            executeWithParams(
                    "UPDATE " + escapeTableName(tableName) + " SET local_change = false WHERE id = "
                            + placeholder(id, types.get("id"), idParams),
                    idParams);
        }
    }

    /**
     * Wraps the name in double quotes and doubles any embedded quote. Quoted identifiers are
     * case-sensitive in PostgreSQL, so the name must match the stored case.
     */
    private String escapeTableName(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    private String escapeColumnName(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Lowercases the first character and puts an underscore before each uppercase letter. For
     * example, createdAt becomes created_at and userID becomes user_i_d. Input already in
     * snake_case is returned unchanged, and null or empty input is returned as is.
     */
    private String toSnake(String input) {
        if (input == null || input.isEmpty()) {
            return input;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(Character.toLowerCase(input.charAt(0)));
        for (int i = 1; i < input.length(); i++) {
            char c = input.charAt(i);
            if (Character.isUpperCase(c)) {
                sb.append('_').append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns null only for null, which placeholder turns into NULL. Lists and Java arrays,
     * primitive ones included through reflection, become array literals. OffsetDateTime values
     * keep their offset in ISO form, and any other type falls back to toString.
     */
    private String formatValue(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String s) {
            return s;
        }
        if (value instanceof Boolean b) {
            return b ? "true" : "false";
        }
        if (value instanceof Number) {
            return value.toString();
        }
        if (value instanceof OffsetDateTime odt) {
            return odt.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        }
        if (value instanceof UUID u) {
            return u.toString();
        }
        if (value instanceof List<?> list) {
            return formatPgArray(list);
        }
        if (value.getClass().isArray()) {
            int len = Array.getLength(value);
            List<Object> items = new ArrayList<>(len);
            for (int i = 0; i < len; i++) {
                items.add(Array.get(value, i));
            }
            return formatPgArray(items);
        }
        return value.toString();
    }

    /**
     * Each element is double-quoted, with backslashes and quotes escaped. For example, a, b"c
     * gives {"a","b\"c"}. A null element becomes an empty string rather than NULL, and an empty
     * list gives {}.
     */
    private String formatPgArray(List<?> list) {
        if (list == null || list.isEmpty()) {
            return "{}";
        }
        StringBuilder sb = new StringBuilder("{\"");
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append("\",\"");
            }
            Object el = list.get(i);
            String s = el == null ? "" : el.toString().replace("\\", "\\\\").replace("\"", "\\\"");
            sb.append(s);
        }
        sb.append("\"}");
        return sb.toString();
    }
}
