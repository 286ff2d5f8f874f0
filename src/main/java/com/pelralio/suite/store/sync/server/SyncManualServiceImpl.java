/*
 * Applies row changes pushed by client devices to PostgreSQL tables and returns rows changed since
 * a version cursor, using the per-structure suite_data_version as that cursor. On push, changes
 * are filtered and sorted by syncOrder, and a block of versions is reserved in one short
 * transaction. Each row is stamped with its version and then inserted or updated in its own
 * REQUIRES_NEW transaction, with failures and server-newer rows gathered as conflicts. On pull,
 * the current maximum version is read first, each table in syncOrder is queried in its own
 * transaction, and the merged list is sorted and paged in memory. Table columns and
 * column-existence checks come from information_schema and are cached for the life of the bean,
 * and history recording is best effort, with failures only logged.
 */
package com.pelralio.suite.store.sync.server;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.sync.dto.SyncChangesResponse;
import com.pelralio.suite.store.sync.dto.SyncPullRequest;
import com.pelralio.suite.store.sync.dto.SyncPushRequest;
import com.pelralio.suite.store.sync.dto.SyncPushResponse;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.math.BigInteger;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Profile;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Implémentation manuelle du service de synchronisation.
 */
@Slf4j
@Service("syncManualService")
@Profile({"dev", "prod", "migration"})
public class SyncManualServiceImpl implements SyncManualService {

    // A container-injected shared EntityManager, so each transactionTemplate callback works in the
    // persistence context bound to that callback's own transaction.
    @PersistenceContext
    private EntityManager entityManager;

    // ISO_LOCAL_DATE_TIME prints the date and time without any offset, so timestamps written into
    // SQL literals and returned to clients carry no zone.
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ISO_LOCAL_DATE_TIME;
    // Used only by parseJsonToMap, with default settings, so JSON numbers come back as Integer,
    // Long, Double and so on, and nested objects come back as maps.
    private final ObjectMapper objectMapper = new ObjectMapper();
    private static final int PAGE_SIZE = 100;
    // Shared by push, pull and version reads. Because each call starts an independent transaction,
    // a callback's work is committed before the next callback starts, and a rollback affects only
    // that callback.
    private final TransactionTemplate transactionTemplate;
    private final SyncHistoriqueService syncHistoriqueService;
    // Keyed by the table name exactly as given and never invalidated, so a column added after the
    // first lookup is skipped by insertRow and updateRow until the bean is recreated.
    private final Map<String, Set<String>> tableColumnsCache = new ConcurrentHashMap<>();
    // Keyed as "table.column", for example "invoice.structure_id", and holds the EXISTS result for
    // that pair.
    private final Map<String, Boolean> tableHasColumnCache = new ConcurrentHashMap<>();

    /** TransactionTemplate avec propagation REQUIRES_NEW. */
    public SyncManualServiceImpl(PlatformTransactionManager transactionManager,
            SyncHistoriqueService syncHistoriqueService) {
        this.transactionTemplate = new TransactionTemplate(transactionManager);
        this.transactionTemplate
                .setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        this.syncHistoriqueService = syncHistoriqueService;
    }

    // ========== PUSH IMPLEMENTATION ==========

    @Override
    // Pas de @Transactional : chaque ChangeItem obtient sa propre TX via
    // le TransactionTemplate (REQUIRES_NEW), pour que setRollbackOnly()
    // d'un changement qui échoue ne rollback pas les autres.
    public SyncPushResponse pushChanges(SyncPushRequest request) {
        log.info("PUSH - deviceId={}, changes={}", 
                request.getDeviceId(), 
                request.getChanges() != null ? request.getChanges().size() : 0);
        
        // An empty or missing change list reserves no versions, but still reports the server's
        // current version. readCurrentVersion returns 0 when structureId is null.
        if (request.getChanges() == null || request.getChanges().isEmpty()) {
            long current = transactionTemplate.execute(
                    s -> readCurrentVersion(request.getStructureId()));
            // Enregistrer le push vide dans l'historique
            if (request.getStructureId() != null) {
                // A history failure is logged and does not change the response.
                try {
                    syncHistoriqueService.recordPushSuccess(
                            request.getStructureId(),
                            request.getDeviceId(),
                            0, current, List.of());
                } catch (Exception e) {
                    log.warn("Sync historique push (vide) non enregistré: {}", e.getMessage());
                }
            }
            return new SyncPushResponse(0, 0, current, new ArrayList<>());
        }
        
        // syncOrder is only required when there is at least one change to apply.
        List<String> syncOrder = request.getSyncOrder();
        if (syncOrder == null || syncOrder.isEmpty()) {
            throw new IllegalArgumentException("syncOrder requis");
        }
        
        // Tri en mémoire par ordre de sync
        List<SyncPushRequest.ChangeItem> sortedChanges = request.getChanges().stream()
                .filter(c -> syncOrder.contains(c.getTableName().toLowerCase()))
                .sorted(Comparator.comparing(item -> {
                    // Matching uses the lowercased table name, so syncOrder entries must be
                    // lowercase. Changes for tables not in syncOrder were already dropped silently
                    // by the filter, and they count as neither applied nor conflict. Example: with
                    // syncOrder [client, invoice], changes for Invoice, client and other come out
                    // as client, then Invoice, and other is dropped. Stream sorting is stable, so
                    // changes for one table keep their request order.
                    int index = syncOrder.indexOf(item.getTableName().toLowerCase());
                    return index == -1 ? Integer.MAX_VALUE : index;
                }))
                .collect(Collectors.toCollection(ArrayList::new));

        // TX 1 (courte) : Allouer un bloc de versions pour tout le batch.
        final long firstVersion = transactionTemplate.execute(s -> allocateBatchVersions(
                request.getStructureId(), sortedChanges.size()));

        // The code treats the allocated value as the version just before the reserved block.
        // Example: 3 changes and a returned value of 40 give rows versions 41, 42 and 43.
        for (int i = 0; i < sortedChanges.size(); i++) {
            Map<String, Object> rowData = sortedChanges.get(i).getRowData();
            // Removes the client's version in any key spelling, such as suiteDataVersion.
            // insertRow and updateRow keep only the first key per column name, so a leftover
            // client key could otherwise win over the stamped value.
            rowData.keySet().removeIf(
                    k -> "suite_data_version".equals(camelToSnakeCase(k)));
            rowData.put("suite_data_version", firstVersion + i + 1);
        }

        // This is the last reserved version. It is reported even when some changes end as
        // conflicts, in which case no applied row carries those versions.
        final long latestVersion = firstVersion + sortedChanges.size();
        
        int appliedCount = 0;
        int conflictCount = 0;
        // This list is shared across the per-change transactions. Entries added inside a callback
        // stay in it after that callback's transaction rolls back.
        List<SyncPushResponse.ConflictItem> conflicts = new ArrayList<>();
        
        // TX par changement : isole les erreurs — un échec ne rollback pas les autres
        for (SyncPushRequest.ChangeItem change : sortedChanges) {
            final SyncPushRequest.ChangeItem currentChange = change;
            // Each call runs in a fresh transaction. The callback returns false instead of
            // throwing, so one failing change does not stop the loop.
            Boolean success = transactionTemplate.execute(status -> {
                try {
                    // SET LOCAL lasts only until this change's transaction ends. It runs first, so
                    // the setting is in place for every statement applyChange issues.
                    entityManager
                            .createNativeQuery("SET LOCAL app.sync_apply = 'true'")
                            .executeUpdate();
                    // A SERVER_NEWER result returns false without throwing. Nothing has been
                    // written at that point, so the transaction commits with no row change.
                    return applyChange(currentChange, request.getDeviceId(), conflicts);
                } catch (DataIntegrityViolationException e) {
                    log.warn("Data integrity error for {}/{}: {}",
                            currentChange.getTableName(), currentChange.getId(),
                            e.getMessage());
                    // The conflict carries the server's current row, or a map holding only the id
                    // if getSafeServerRow cannot load it.
                    conflicts.add(new SyncPushResponse.ConflictItem(
                            currentChange.getTableName(),
                            currentChange.getId(),
                            "DATA_INTEGRITY_VIOLATION",
                            getSafeServerRow(
                                    currentChange.getTableName(),
                                    currentChange.getId())));
                    // Marks the transaction for rollback, so the template rolls back instead of
                    // committing, undoing the SET LOCAL and any partial write of this change.
                    status.setRollbackOnly();
                    return false;
                } catch (Exception e) {
                    log.warn("Error applying change for {}/{}: {}",
                            currentChange.getTableName(),
                            currentChange.getId(), e.getMessage());
                    // Any other failure, including an unparsable client updateAt, is reported with
                    // the exception message as its reason and no server row.
                    conflicts.add(new SyncPushResponse.ConflictItem(
                            currentChange.getTableName(),
                            currentChange.getId(),
                            "ERROR: " + e.getMessage(),
                            null));
                    status.setRollbackOnly();
                    return false;
                }
            });
            
            // Boolean.TRUE.equals also treats a null callback result as a failure.
            if (Boolean.TRUE.equals(success)) {
                appliedCount++;
            } else {
                // Counts both SERVER_NEWER rejections and exceptions.
                conflictCount++;
            }
        }
        
        log.info("PUSH END - applied={}, conflicts={}, latestVersion={}", 
                appliedCount, conflictCount, latestVersion);
        
        // ═══════════════════════════════════════════════════════════════
        // Enregistrer le push dans l'historique
        // ═══════════════════════════════════════════════════════════════
        if (request.getStructureId() != null) {
            try {
                // The history gets the applied count, the last reserved version and every conflict
                // collected across the per-change transactions.
                syncHistoriqueService.recordPushSuccess(
                        request.getStructureId(),
                        request.getDeviceId(),
                        appliedCount,
                        latestVersion,
                        conflicts);
            } catch (Exception e) {
                log.warn("Sync historique push non enregistré: {}", e.getMessage());
            }
        }
        
        return new SyncPushResponse(appliedCount, conflictCount, latestVersion, conflicts);
    }

    /**
     * Réserve N versions en un seul appel SQL à get_next_suite_data_version_batch().
     */
    private long allocateBatchVersions(UUID structureId, int count) {
        Query q = entityManager.createNativeQuery("SELECT get_next_suite_data_version_batch(?, ?)");
        q.setParameter(1, structureId);
        q.setParameter(2, count);
        Object result = q.getSingleResult();
        // BigInteger is also a Number, so both branches give the same longValue.
        if (result instanceof BigInteger) {
            return ((BigInteger) result).longValue();
        } else if (result instanceof Number) {
            return ((Number) result).longValue();
        }
        // A null or non-numeric result yields 0, so stamped versions would then start at 1.
        return 0L;
    }

    // Looks up the row by id to choose between insert and update. An existing row is rejected only
    // when both timestamps are present and the server's update_at is strictly later than the
    // client's. Equal timestamps, or a missing timestamp on either side, let the update proceed.
    // OffsetDateTime.parse requires an offset in the client string, and a string without one
    // throws, so pushChanges records the change as an ERROR conflict.
    private boolean applyChange(SyncPushRequest.ChangeItem change, UUID deviceId, 
                               List<SyncPushResponse.ConflictItem> conflicts) {
        String tableName = change.getTableName();
        String id = change.getId();
        Map<String, Object> rowData = change.getRowData();
        String clientUpdateAt = change.getUpdateAt();

        // Vérifier si la ligne existe déjà
        Query checkQuery = entityManager.createNativeQuery(
            String.format("SELECT update_at, suite_data_version FROM %s WHERE id = ?", 
                escapeTableName(tableName))
        );
        checkQuery.setParameter(1, id);
        List<Object[]> results = checkQuery.getResultList();
        
        if (results.isEmpty()) {
            // INSERT
            insertRow(tableName, rowData, deviceId);
            return true;
        }
        
        // Only the first matching row is used.
        Object[] row = results.getFirst();
        OffsetDateTime serverUpdateAt = extractDateTime(row[0]);

        // Conflit : la ligne serveur a été modifiée après le changement poussé, elle est gardée
        if (serverUpdateAt != null && clientUpdateAt != null
                && serverUpdateAt.isAfter(OffsetDateTime.parse(clientUpdateAt))) {
            conflicts.add(new SyncPushResponse.ConflictItem(tableName, id, "SERVER_NEWER",
                    getSafeServerRow(tableName, id)));
            return false;
        }

        // UPDATE
        updateRow(tableName, id, rowData, deviceId);
        return true;
    }

    // Looks only at the public schema. An unknown table yields an empty set, and that empty set is
    // cached like any other result.
    private Set<String> getTableColumns(String tableName) {
        return tableColumnsCache.computeIfAbsent(tableName, name -> {
            Query query = entityManager.createNativeQuery(
                    "SELECT column_name FROM information_schema.columns " +
                    "WHERE table_schema = 'public' AND table_name = ?");
            query.setParameter(1, name);
            List<String> results = query.getResultList();
            return new HashSet<>(results);
        });
    }

    private boolean tableHasColumn(String tableName, String columnName) {
        String cacheKey = tableName + "." + columnName;
        // The EXISTS query always returns one boolean row, which is cached under the table.column
        // key.
        return tableHasColumnCache.computeIfAbsent(cacheKey, k -> {
            Query q = entityManager.createNativeQuery(
                    "SELECT EXISTS (" +
                            "  SELECT 1 FROM information_schema.columns " +
                            "  WHERE table_schema = 'public' " +
                            "    AND table_name = ? " +
                            "    AND column_name = ?" +
                            ")");
            q.setParameter(1, tableName);
            q.setParameter(2, columnName);
            return (Boolean) q.getSingleResult();
        });
    }

    // Normalizes the row data, then builds the column list and the VALUES list together, so the
    // nth column always lines up with the nth value.
    private void insertRow(String tableName, Map<String, Object> rowData, UUID deviceId) {
        normalizeRowDataForTable(tableName, rowData);
        Set<String> existingColumns = getTableColumns(tableName);
        StringBuilder sql = new StringBuilder("INSERT INTO ")
                .append(escapeTableName(tableName))
                .append(" (");
        StringBuilder values = new StringBuilder(" VALUES (");
        rowData.put("modified_by_device_id", deviceId.toString());

        boolean first = true;
        Set<String> addedColumns = new HashSet<>();

        for (Map.Entry<String, Object> entry : rowData.entrySet()) {
            // Client keys may be camelCase. For example, createdAt and created_at both map to the
            // created_at column.
            String columnName = camelToSnakeCase(entry.getKey());
            
            // addedColumns keeps the first key the map yields for each column, so later duplicate
            // spellings are ignored.
            if ("modified_by_device_id".equals(columnName) || addedColumns.contains(columnName)) {
                continue;
            }

            // Vérifier que la colonne existe dans la table
            if (!existingColumns.contains(columnName)) {
                log.debug("Colonne ignorée (n'existe pas): {} dans {}", columnName, tableName);
                continue;
            }

            if (!first) {
                sql.append(", ");
                values.append(", ");
            }
            
            sql.append(escapeColumnName(columnName));
            // Values are inlined as SQL literals produced by formatValue, not bound as parameters.
            values.append(formatValue(entry.getValue()));
            addedColumns.add(columnName);
            first = false;
        }
        
        sql.append(")").append(values).append(")");

        entityManager.createNativeQuery(sql.toString()).executeUpdate();
    }

    // Builds a SET list from every known column except id, so the primary key is never rewritten.
    // The row is matched by the id as a quoted literal.
    private void updateRow(String tableName, String id, Map<String, Object> rowData, UUID deviceId) {
        normalizeRowDataForTable(tableName, rowData);
        Set<String> existingColumns = getTableColumns(tableName);
        StringBuilder sql = new StringBuilder("UPDATE ")
                .append(escapeTableName(tableName))
                .append(" SET ");

        rowData.put("modified_by_device_id", deviceId.toString());
        boolean first = true;
        Set<String> updatedColumns = new HashSet<>();

        for (Map.Entry<String, Object> entry : rowData.entrySet()) {
            String columnName = camelToSnakeCase(entry.getKey());
            
            // Skipping id keeps it out of the SET list. updatedColumns keeps the first key per
            // column, as in insertRow.
            if ("id".equals(columnName) || 
                "modified_by_device_id".equals(columnName) || 
                updatedColumns.contains(columnName)) {
                continue;
            }

            // Vérifier que la colonne existe dans la table
            if (!existingColumns.contains(columnName)) {
                log.debug("Colonne ignorée (n'existe pas): {} dans {}", columnName, tableName);
                continue;
            }

            if (!first) {
                sql.append(", ");
            }
            
            String formattedValue = formatValue(entry.getValue());
            sql.append(escapeColumnName(columnName))
               .append(" = ")
               .append(formattedValue);
            
            updatedColumns.add(columnName);
            first = false;
        }
        
        // formatValue renders the String id as an E'...' literal.
        sql.append(" WHERE id = ").append(formatValue(id));

        entityManager.createNativeQuery(sql.toString()).executeUpdate();
    }

    // Only file_storage is changed. Its base64 value is forced to an empty string when missing or
    // null, so an insert or update always writes '' rather than NULL to that column.
    private void normalizeRowDataForTable(String tableName, Map<String, Object> rowData) {
        if (tableName == null || rowData == null) {
            return;
        }
        if ("file_storage".equalsIgnoreCase(tableName)) {
            // Finds the key under any spelling whose snake_case form is base64, and falls back to
            // adding a "base64" key.
            String base64Key = findRowDataKey(rowData, "base64");
            if (base64Key == null) {
                rowData.put("base64", "");
            } else if (rowData.get(base64Key) == null) {
                rowData.put(base64Key, "");
            }
        }
    }

    // Returns the first key whose snake_case form equals the column name, or null if no key
    // matches.
    private String findRowDataKey(Map<String, Object> rowData, String expectedColumnName) {
        for (String key : rowData.keySet()) {
            if (expectedColumnName.equals(camelToSnakeCase(key))) {
                return key;
            }
        }
        return null;
    }

    private Map<String, Object> getServerRow(String tableName, String id) {
        // row_to_json keys the result by column name. The cast to text makes the driver return a
        // String, which parseJsonToMap turns into a map.
        Query query = entityManager.createNativeQuery(
            String.format("SELECT CAST(row_to_json(%s.*) AS TEXT) FROM %s WHERE id = ?", 
                escapeTableName(tableName), escapeTableName(tableName))
        );
        query.setParameter(1, id);
        List<Object> results = query.getResultList();
        // No row with this id gives an empty map, not the id-only fallback.
        if (results.isEmpty()) {
            return Collections.emptyMap();
        }
        
        Object result = results.getFirst();
        try {
            if (result instanceof String) {
                return parseJsonToMap((String) result);
            } else if (result instanceof Map) {
                return (Map<String, Object>) result;
            }
        } catch (Exception e) {
            log.warn("Error parsing row: {}", e.getMessage());
        }
        
        // Reached when the result is neither a String nor a Map, or when parsing threw.
        return Collections.singletonMap("id", id);
    }

    // Any failure while reading the row, such as a bad table name, becomes a map holding only the
    // id.
    private Map<String, Object> getSafeServerRow(String tableName, String id) {
        try {
            return getServerRow(tableName, id);
        } catch (Exception e) {
            log.warn("Error loading server row for {}/{}: {}", tableName, id, e.getMessage());
            return Collections.singletonMap("id", id);
        }
    }

    // ========== PULL IMPLEMENTATION ==========

    @Override
    public SyncChangesResponse pullChanges(SyncPullRequest request) {
        log.info("PULL - since={}, limit={}, page={}",
                request.getSince(), request.getLimit(), request.getPage());
        
        Long since = request.getSince();
        // PageRequest.of rejects a negative page or a limit below 1 with IllegalArgumentException.
        Pageable pageable = PageRequest.of(request.getPage(), request.getLimit());
        String structureId = request.getStructureId();
        UUID deviceId = request.getDeviceId();
        List<String> syncOrder = request.getSyncOrder();
        
        // Valeurs par défaut
        if (since == null) {
            // A cursor of 0 returns every row with a positive version.
            since = 0L;
        }
        
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("structureId requis");
        }
        
        if (deviceId == null) {
            throw new IllegalArgumentException("deviceId requis");
        }

        if (syncOrder == null || syncOrder.isEmpty()) {
            throw new IllegalArgumentException("syncOrder requis");
        }

        // Version maximale globale lue avant la collecte, pour ne couvrir aucune ligne non envoyée
        UUID structureUuid = UUID.fromString(request.getStructureId());
        // Runs in its own transaction, before any table is read.
        Long latestVersion = getLatestSuiteDataVersion(structureUuid);

        // Collecter les changements de chaque table dans sa propre TX ;
        // une erreur sur une table est journalisée et la table ignorée
        List<SyncChangesResponse.ChangeItem> changes = new ArrayList<>();
        final Long sinceFinal = since;
        // Every table is read in full before paging, so each page request queries all tables
        // again. A failing table just contributes no rows.
        for (String tableName : syncOrder) {
            try {
                transactionTemplate.executeWithoutResult(status -> {
                    List<SyncChangesResponse.ChangeItem> tableChanges =
                            getChangesForTable(tableName, sinceFinal, structureId, deviceId);
                    if (!tableChanges.isEmpty()) {
                        changes.addAll(tableChanges);
                    }
                });
            } catch (Exception e) {
                log.warn("Error for table {}: {}", tableName, e.getMessage());
            }
        }
        
        // Trier et paginer
        List<SyncChangesResponse.ChangeItem> changesPage = changes.stream()
                .sorted(Comparator
                        .comparing((SyncChangesResponse.ChangeItem item) -> {
                            // Item table names come straight from syncOrder, so each one is found.
                            // Within a table, items are ordered by version. Example: page 2 with
                            // limit 100 skips 200 items and returns the next 100.
                            int index = syncOrder.indexOf(item.getTableName());
                            return index == -1 ? Integer.MAX_VALUE : index;
                        })
                        .thenComparing(
                                SyncChangesResponse.ChangeItem::getSuiteDataVersion))
                .skip(pageable.getOffset())
                .limit(pageable.getPageSize())
                .collect(Collectors.toList());
        
        log.info("PULL END - version={}, totalChanges={}, offset={}, page={}, size={}", 
                latestVersion, changes.size(), pageable.getOffset(), 
                pageable.getPageNumber(), pageable.getPageSize());
        
        // ═══════════════════════════════════════════════════════════════
        // Enregistrer le pull dans l'historique
        // ═══════════════════════════════════════════════════════════════
        if (request.getPage().equals(0)) {
            try {
                syncHistoriqueService.recordPullSuccess(
                        structureUuid,
                        changes.size(),
                        latestVersion != null ? latestVersion : 0L);
            } catch (Exception e) {
                log.warn("Sync historique pull non enregistré: {}", e.getMessage());
            }
        }

        // The total lets the client tell whether more pages remain.
        return new SyncChangesResponse(latestVersion, changesPage, changes.size());
    }

    private List<SyncChangesResponse.ChangeItem> getChangesForTable(
            String tableName, Long since, String structureId, UUID deviceId) {

        // Ignorer les tables sans colonne suite_data_version (évite l'erreur SQL 42703)
        boolean hasVersion = tableHasColumn(tableName, "suite_data_version");
        if (!hasVersion) {
            return Collections.emptyList();
        }

        // These lookups are cached, so the same table and column pair costs one information_schema
        // query per bean lifetime.
        boolean hasStructureId = tableHasColumn(tableName, "structure_id");
        boolean hasModifiedByDeviceId = tableHasColumn(tableName, "modified_by_device_id");
        
        StringBuilder whereClause = new StringBuilder("suite_data_version > :since");
        
        // The structure table is filtered on its own id. A table with neither column returns
        // matching rows for every structure.
        if (hasStructureId) {
            whereClause.append(" AND structure_id = :structureId");
        } else if ("structure".equalsIgnoreCase(tableName)) {
            whereClause.append(" AND id = :structureId");
        }

        // Rows last written by the requesting device are not sent back to it. Rows with no device
        // recorded are included.
        if (hasModifiedByDeviceId && deviceId != null) {
            whereClause.append(" AND (modified_by_device_id IS DISTINCT FROM :deviceId OR modified_by_device_id IS NULL)");
        }

        // Rows come back oldest version first. The whole row is also returned as JSON text for
        // rowData.
        String sql = String.format(
            "SELECT id, suite_data_version, update_at, modified_by_device_id, " +
            "       CAST(row_to_json(%s.*) AS TEXT) as row_data " +
            "FROM %s " +
            "WHERE %s " +
            "ORDER BY suite_data_version ASC ",
            escapeTableName(tableName),
            escapeTableName(tableName),
            whereClause
        );

        Query query = entityManager.createNativeQuery(sql);
        query.setParameter("since", since);

        // Parameters are bound only when the WHERE clause names them, because JPA rejects
        // setParameter for a name the query does not contain.
        if (hasStructureId || "structure".equalsIgnoreCase(tableName)) {
            query.setParameter("structureId", structureId);
        }

        if (hasModifiedByDeviceId && deviceId != null) {
            query.setParameter("deviceId", deviceId);
        }

        List<Object[]> results = query.getResultList();
        List<SyncChangesResponse.ChangeItem> changes = new ArrayList<>();

        for (Object[] row : results) {
            try {
                SyncChangesResponse.ChangeItem item = new SyncChangesResponse.ChangeItem();
                item.setTableName(tableName);
                item.setId(extractString(row[0]));
                item.setSuiteDataVersion(extractLong(row[1]));
                item.setUpdateAt(formatDateTime(extractDateTime(row[2])));
                item.setModifiedByDeviceId(extractString(row[3]));
                // Every item is reported as UPDATE, whether the row was inserted or updated since
                // the cursor.
                item.setOperation("UPDATE");
                
                // A null JSON column or unparsable JSON yields an empty rowData map, not null.
                if (row[4] != null) {
                    String jsonString = row[4].toString();
                    try {
                        Map<String, Object> rowData = parseJsonToMap(jsonString);
                        item.setRowData(rowData);
                    } catch (Exception e) {
                        log.warn("Error parsing JSON: {}", e.getMessage());
                        item.setRowData(new HashMap<>());
                    }
                } else {
                    item.setRowData(new HashMap<>());
                }
                
                changes.add(item);
            } catch (Exception e) {
                // A row that fails conversion is logged and left out, and the rest of the table is
                // still returned.
                log.warn("Error processing row: {}", e.getMessage());
            }
        }

        return changes;
    }

    // Never returns null. Blank input and parse errors both give an empty mutable map.
    private Map<String, Object> parseJsonToMap(String jsonString) {
        if (jsonString == null || jsonString.trim().isEmpty()) {
            return new HashMap<>();
        }
        
        try {
            return objectMapper.readValue(jsonString, 
                new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            log.warn("Error parsing JSON: {}", e.getMessage());
            return new HashMap<>();
        }
    }

    @Override
    public Long getLatestSuiteDataVersion(UUID structureId) {
        // Reads the version in its own transaction, independent of any caller transaction.
        return transactionTemplate.execute(status -> readCurrentVersion(structureId));
    }

    @SuppressWarnings("unchecked")
    private long readCurrentVersion(UUID structureId) {
        if (structureId == null) {
            return 0L;
        }

        // Lists every public table with a suite_data_version column, except
        // structure_suite_counter and names matching sync_%. In LIKE the underscore matches any
        // one character, so that pattern also excludes a name like syncx. Each table is flagged by
        // whether it has structure_id.
        List<Object[]> tables = entityManager.createNativeQuery("""
                SELECT t.table_name,
                       EXISTS (
                           SELECT 1
                           FROM information_schema.columns c
                           WHERE c.table_schema = 'public'
                             AND c.table_name = t.table_name
                             AND c.column_name = 'structure_id'
                       ) AS has_structure_id
                FROM (
                    SELECT DISTINCT table_name
                    FROM information_schema.columns
                    WHERE table_schema = 'public'
                      AND column_name = 'suite_data_version'
                      AND table_name NOT LIKE 'sync_%'
                      AND table_name <> 'structure_suite_counter'
                ) t
                """).getResultList();

        long maxVersion = 0L;
        String structureIdText = structureId.toString();
        for (Object[] tableRow : tables) {
            String tableName = tableRow[0] != null ? tableRow[0].toString() : null;
            if (tableName == null || tableName.isBlank()) {
                continue;
            }
            boolean hasStructureId = Boolean.TRUE.equals(tableRow[1]);
            String whereClause = "";
            if (hasStructureId) {
                // Comparing text forms lets the string parameter match whatever type the column
                // stores.
                whereClause = " WHERE structure_id::text = ?1";
            } else if ("structure".equalsIgnoreCase(tableName)) {
                whereClause = " WHERE id::text = ?1";
            }

            // COALESCE turns an empty table into 0. A table with neither structure_id nor the
            // structure name is read across all structures.
            Query query = entityManager.createNativeQuery(
                    "SELECT COALESCE(MAX(suite_data_version), 0) FROM "
                            + escapeTableName(tableName)
                            + whereClause);
            if (hasStructureId || "structure".equalsIgnoreCase(tableName)) {
                query.setParameter(1, structureIdText);
            }

            Object result = query.getSingleResult();
            Long tableMax = extractLong(result);
            // The result is the largest per-table maximum. Example: table maxima of 12 and 40 give
            // 40.
            if (tableMax != null && tableMax > maxVersion) {
                maxVersion = tableMax;
            }
        }

        return maxVersion;
    }

    // ========== UTILITAIRES ==========

    private String escapeTableName(String name) {
        // Embedded double quotes are doubled, so my"t becomes "my""t". Quoting makes the name
        // case-sensitive, so Invoice would not match a table named invoice.
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    private String escapeColumnName(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    // Turns a Java value into PostgreSQL literal text for the statements built by insertRow and
    // updateRow. null becomes NULL.
    private String formatValue(Object value) {
        if (value == null) {
            return "NULL";
        }
        
        // Traitement spécial pour les listes (tableaux PostgreSQL)
        if (value instanceof List) {
            // A list becomes an array literal. Example: ["a", null, 3] gives {"a", NULL, 3},
            // wrapped by quoteLiteral. String elements get backslashes and double quotes escaped
            // for the array parser.
            List<?> list = (List<?>) value;
            if (list.isEmpty()) {
                // An empty list or array is written as '{}'.
                return "'{}'";
            }
            String elements = list.stream()
                .map(item -> {
                    if (item == null) return "NULL";
                    if (item instanceof String) {
                        return "\"" + item.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
                    }
                    return item.toString();
                })
                .collect(Collectors.joining(", "));
            return quoteLiteral("{" + elements + "}");
        }
        
        // Traitement pour les tableaux
        if (value.getClass().isArray()) {
            // Same array literal form as for lists, for Object arrays.
            Object[] array = (Object[]) value;
            if (array.length == 0) {
                return "'{}'";
            }
            String elements = Arrays.stream(array)
                .map(item -> {
                    if (item == null) return "NULL";
                    if (item instanceof String) {
                        return "\"" + item.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
                    }
                    return item.toString();
                })
                .collect(Collectors.joining(", "));
            return quoteLiteral("{" + elements + "}");
        }
        
        return switch (value) {
            case String s -> quoteLiteral(s);
            // The offset is dropped by DATE_FORMATTER, so only the local date and time are
            // written.
            case OffsetDateTime localDateTime -> "'" + localDateTime.format(DATE_FORMATTER) + "'";
            case Boolean b -> b ? "TRUE" : "FALSE";
            case UUID uuid -> "'" + value.toString() + "'";
            case Number n -> n.toString();
            // Any other type, including a nested map, is written as its toString() inside a quoted
            // literal.
            default -> quoteLiteral(value.toString());
        };
    }

    // Produces an E'' escape string. Backslashes are doubled for the E syntax and single quotes
    // are doubled, so O'Brien\x becomes E'O''Brien\\x'.
    private String quoteLiteral(String text) {
        return "E'" + text.replace("\\", "\\\\").replace("'", "''") + "'";
    }

    private OffsetDateTime extractDateTime(Object value) {
        return switch (value) {
            case OffsetDateTime localDateTime -> localDateTime;
            case Instant instant -> instant.atOffset(ZoneOffset.UTC);
            // A Timestamp's local date and time are read as if they were UTC. Any other type, or
            // null, yields null, and a null server timestamp makes applyChange skip the conflict
            // check.
            case Timestamp timestamp -> timestamp.toLocalDateTime().atOffset(ZoneOffset.UTC);
            case null, default -> null;
        };
    }

    private Long extractLong(Object value) {
        return switch (value) {
            case Long l -> l;
            // BigInteger.longValue keeps only the low 64 bits. Non-numeric values and null yield
            // null.
            case BigInteger bigInteger -> bigInteger.longValue();
            case Number number -> number.longValue();
            case null, default -> null;
        };
    }

    private String extractString(Object value) {
        return value == null ? null : value.toString();
    }

    private String formatDateTime(OffsetDateTime dateTime) {
        return dateTime == null ? null : dateTime.format(DATE_FORMATTER);
    }

    // Lowercases the first character and puts an underscore before each uppercase letter unless
    // one is already there. Examples: modifiedByDeviceId becomes modified_by_device_id,
    // base_Version becomes base_version, and deviceID becomes device_i_d.
    private String camelToSnakeCase(String input) {
        if (input == null || input.isEmpty()) {
            return input;
        }
        
        StringBuilder buffer = new StringBuilder();
        buffer.append(Character.toLowerCase(input.charAt(0)));
        
        for (int i = 1; i < input.length(); i++) {
            char currentChar = input.charAt(i);
            if (Character.isUpperCase(currentChar)) {
                if (input.charAt(i - 1) != '_') {
                    buffer.append('_');
                }
                buffer.append(Character.toLowerCase(currentChar));
            } else {
                buffer.append(currentChar);
            }
        }
        return buffer.toString();
    }
}
