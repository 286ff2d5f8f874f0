/*
 * Runs once at startup to seed the financial stats table with per-day figures for the structure
 * this install is tied to, and records the run so later starts skip it. init opens one
 * transaction, takes a PostgreSQL advisory lock, ensures the marker table exists and then calls
 * runMigrationIfNeeded. That method resolves the structure from the sync context, checks the
 * marker and the stats table, slices the span from the structure's creation to now into day
 * windows and hands each to the stats service. A marker row is written only when the stats table
 * ends up non-empty.
 */
package com.pelralio.suite.store.config;

import com.pelralio.suite.store.dto.FinancialStatsRequest;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.services.impl.FinancialStatsDataToSaveServiceImpl;
import com.pelralio.suite.store.sync.local.SyncLocalContext;

import jakarta.annotation.PostConstruct;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.time.OffsetDateTime;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * DependsOn makes Spring initialize the uniqueIndexMigration bean before this one, so its startup
 * work is done before init runs.
 */
@Component
@Slf4j
@DependsOn("uniqueIndexMigration")
@Order(Ordered.HIGHEST_PRECEDENCE + 2)
public class InitStatsDataMigration {

    /**
     * Stored in app_startup_migration together with a structure id, so the run is tracked
     * separately for each structure.
     */
    private static final String MIGRATION_KEY = "init-financial-stats-data-v1";

    private static final String FINANCIAL_STATS_TABLE = "financial_stats_data";


    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    private StructureRepository structureRepository;

    @Autowired
    private FinancialStatsDataToSaveServiceImpl financialStatsDataToSaveService;

    /**
     * Built from the transaction manager in the constructor so init can open a transaction in code
     * without relying on annotations.
     */
    private final TransactionTemplate transactionTemplate;

    public InitStatsDataMigration(PlatformTransactionManager transactionManager) {
        this.transactionTemplate = new TransactionTemplate(transactionManager);
    }


    @PostConstruct
    public void init() {
        // The lock, the DDL and every data step share this single transaction, and the lock is
        // released when it commits or rolls back.
        transactionTemplate.execute(new TransactionCallbackWithoutResult() {
            @Override
            protected void doInTransactionWithoutResult(TransactionStatus status) {
                try {
                    // Transaction-scoped lock so concurrent instances don't run the migration twice
                    entityManager.createNativeQuery("SELECT pg_advisory_xact_lock(20240004)").getSingleResult();
                    createMigrationTable();
                    runMigrationIfNeeded();
                } catch (Exception e) {
                    // The exception is logged and not rethrown; marking the transaction
                    // rollback-only undoes the whole run so it is tried again on the next start.
                    log.error("InitStatsDataMigration: migration echouee: {}", e.getMessage(), e);
                    status.setRollbackOnly();
                }
            }
        });
    }

    private void runMigrationIfNeeded() {
        Optional<SyncLocalContext> contextOpt = findSyncLocalContext();
        // With no context row, or one without a structure id, nothing is done and no marker is
        // written.
        if (contextOpt.isEmpty() || contextOpt.get().getStructureId() == null) {
            log.info("InitStatsDataMigration: aucun structureId trouve dans sync_local_context, skip");
            return;
        }

        String structureId = String.valueOf(contextOpt.get().getStructureId());
        Optional<Structure> structureOpt = structureRepository.findById(structureId);
        if (structureOpt.isEmpty()) {
            log.info("InitStatsDataMigration: structure introuvable pour structureId={}, skip", structureId);
            return;
        }

        // Looked up by key and structure id together, so a marker written for another structure
        // does not count here.
        if (isMigrationAlreadyExecuted(structureId)) {
            log.info("InitStatsDataMigration: deja executee, skip");
            return;
        }
        log.debug("InitStatsDataMigration: Lancement de la migration, run");
        // Only the public schema is checked; a missing table leaves no marker, so the check
        // repeats on every start.
        if (!tableExists(FINANCIAL_STATS_TABLE)) {
            log.info("InitStatsDataMigration: table {} absente, skip", FINANCIAL_STATS_TABLE);
            return;
        }

        long statsCount = tableCount(FINANCIAL_STATS_TABLE);
        // The count covers the whole table, not just this structure, so any existing row makes the
        // run count as done without creating data.
        if (statsCount > 0) {
            markMigrationAsExecuted("financial stats table already contains data", structureOpt.get());
            log.info("InitStatsDataMigration: table {} non vide ({} lignes), migration marquee comme executee", FINANCIAL_STATS_TABLE, statsCount);
            return;
        }

        Structure structure = structureOpt.get();
        OffsetDateTime migrationLaunchDate = OffsetDateTime.now();
        // A null creation date makes start equal to the launch time, which gives a single window
        // ending at that same instant.
        OffsetDateTime startDate =
                structure.getCreateAt() == null
                        ? migrationLaunchDate
                        : structure.getCreateAt();

        createDailyFinancialStats(structure, startDate, migrationLaunchDate);

        long migratedStatsCount = tableCount(FINANCIAL_STATS_TABLE);
        // If the service saved nothing, for example because the creation date is later than now so
        // the loop never ran, the run stays unmarked and is retried.
        if (migratedStatsCount == 0) {
            log.info("InitStatsDataMigration: aucune donnee creee dans {}, migration non marquee executee", FINANCIAL_STATS_TABLE);
            return;
        }

        markMigrationAsExecuted("financial stats initialized", structure);
        log.info("InitStatsDataMigration: donnees financieres initialisees structureId={} startDate={} endDate={}",
                structureId,
                startDate,
                migrationLaunchDate);
    }

    /**
     * Covers the span in day windows, with the first window starting at startDate and the last
     * clipped to endDate. Example: start at 14:30 on day D and end at 10:00 on day D+2 give three
     * windows, 14:30 to 23:59:59 on D, 00:00:01 to 23:59:59 on D+1, and 00:00:01 to 10:00 on D+2,
     * and then createdDays is 3.
     */
    private void createDailyFinancialStats(Structure structure,
                                           OffsetDateTime startDate,
                                           OffsetDateTime endDate) {
        int createdDays = 0;
        OffsetDateTime currentStart = startDate;

        // isAfter compares instants, so the loop still ends correctly when startDate and endDate
        // carry different offsets.
        while (!currentStart.isAfter(endDate)) {
            OffsetDateTime currentEnd = endOfDay(currentStart);
            if (currentEnd.isAfter(endDate)) {
                currentEnd = endDate;
            }

            FinancialStatsRequest request = new FinancialStatsRequest();
            request.setStructureId(structure.getId());
            // A null api object id is sent as an empty string.
            request.setApiObjetId(structure.getApiObjetId() == null ? "" : structure.getApiObjetId());
            request.setStartDate(currentStart);
            request.setEndDate(currentEnd);

            // Called once per window while the startup transaction is open.
            financialStatsDataToSaveService.saveFinancialStatsWithMigration(request);
            createdDays++;

            // Next day starts at 00:00:01 in the same offset
            currentStart = currentStart
                    .toLocalDate()
                    .plusDays(1)
                    .atTime(0,0,1)
                    .atOffset(currentStart.getOffset());
        }

        log.info("InitStatsDataMigration: {} jour(s) traites pour structureId={} entre {} et {}",
                createdDays,
                structure.getId(),
                startDate,
                endDate);
    }

    /**
     * Keeps the calendar day and the offset of the given value and sets the time to 23:59:59.
     */
    private OffsetDateTime endOfDay(OffsetDateTime date) {
        return date.toLocalDate()
                .atTime(23, 59, 59)
                .atOffset(date.getOffset());
    }

    /**
     * Prefers the row whose id is CURRENT; if there is none, it falls back to the most recently
     * updated row, and it is empty only when the table has no rows.
     */
    private Optional<SyncLocalContext> findSyncLocalContext() {
        Optional<SyncLocalContext> currentContext = entityManager.createQuery(
                        """
                        SELECT c
                        FROM SyncLocalContext c
                        WHERE c.id = :id
                        """,
                        SyncLocalContext.class
                )
                .setParameter("id", "CURRENT")
                .getResultStream()
                .findFirst();

        if (currentContext.isPresent()) {
            return currentContext;
        }

        return entityManager.createQuery(
                        """
                        SELECT c
                        FROM SyncLocalContext c
                        ORDER BY c.updatedAt DESC
                        """,
                        SyncLocalContext.class
                )
                .setMaxResults(1)
                .getResultStream()
                .findFirst();
    }

    /**
     * IF NOT EXISTS makes this a no-op on every start after the first.
     */
    private void createMigrationTable() {
        entityManager.createNativeQuery(
                """
                CREATE TABLE IF NOT EXISTS app_startup_migration (
                    migration_key VARCHAR(120) PRIMARY KEY,
                    structure_id VARCHAR(120) ,
                    executed_at TIMESTAMPTZ NOT NULL,
                    note TEXT
                )
                """
        ).executeUpdate();
    }

    private boolean isMigrationAlreadyExecuted(String structureId) {
        Number count = (Number) entityManager.createNativeQuery(
                """
                SELECT COUNT(*)
                FROM app_startup_migration
                WHERE migration_key = :migrationKey AND structure_id= :structureId
                """
        )
                .setParameter("migrationKey", MIGRATION_KEY)
                .setParameter("structureId", structureId)
                .getSingleResult();

        return count.longValue() > 0;
    }

    /**
     * ON CONFLICT DO NOTHING keeps a second call for the same key from failing the transaction;
     * the id is "<structure>:<key>", as UniqueIndexMigration backfills it.
     */
    private void markMigrationAsExecuted(String note, Structure structure) {
        // The structure id comes from the Structure entity, while isMigrationAlreadyExecuted is
        // given the string taken from the sync context; both were resolved to the same structure
        // through findById.
        entityManager.createNativeQuery(
                        """
                        INSERT INTO app_startup_migration (id, migration_key,structure_id,executed_at, note)
                        VALUES (:id, :migrationKey,:structureId, :executedAt, :note)
                        ON CONFLICT (id) DO NOTHING
                        """
                )
                .setParameter("id", structure.getId() + ":" + MIGRATION_KEY)
                .setParameter("migrationKey", MIGRATION_KEY)
                .setParameter("structureId", structure.getId())
                .setParameter("executedAt", OffsetDateTime.now())
                .setParameter("note", note)
                .executeUpdate();
    }

    /**
     * The name is passed as a bound parameter and compared exactly with information_schema.tables.
     */
    private boolean tableExists(String tableName) {
        Number count = (Number) entityManager.createNativeQuery(
                """
                SELECT COUNT(*)
                FROM information_schema.tables
                WHERE table_schema = 'public'
                  AND table_name = :tableName
                """
        )
                .setParameter("tableName", tableName)
                .getSingleResult();

        return count.longValue() > 0;
    }

    private long tableCount(String tableName) {
        // The table name is joined into the SQL, so it cannot be a bound parameter; here it is
        // only ever the class constant.
        Number count = (Number) entityManager.createNativeQuery(
                "SELECT COUNT(*) FROM " + tableName
        ).getSingleResult();

        return count.longValue();
    }
}
