/*
 * Runs two one-time backfills of the is_recouvrement flag on the transaction table at startup,
 * inside one transaction. init first takes a PostgreSQL transaction-level advisory lock. Then, for
 * each migration key, it checks app_startup_migration, runs the update only when no row has that
 * key, and records the key afterwards. Because the lock, the updates and the markers share one
 * transaction, a failure rolls back all of them and the next start tries again. Another instance
 * starting at the same time waits on the lock and then finds the markers.
 */
package com.pelralio.suite.store.config;

import jakarta.annotation.PostConstruct;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Migration exécutée au démarrage.
 *
 * Elle met à jour les transactions existantes pour :
 * - corriger les {@code isRecouvrement} NULL à false
 * - identifier les transactions liées à une facture et créées 6h+ après la facture
 */
@Slf4j
@Component("recouvrementMigration")
@Order(Ordered.HIGHEST_PRECEDENCE + 3)
public class RecouvrementMigration {

    /**
     * These keys are stored in app_startup_migration, so changing a key makes its backfill run
     * again on the next start.
     */
    private static final String MIGRATION_KEY_V1 = "transaction_is_recouvrement_backfill_v1_20260624L";
    private static final String MIGRATION_KEY_V2 = "transaction_is_recouvrement_backfill_v2_20260624L";
    private static final long ADVISORY_LOCK_KEY = 20260624L;

    @PersistenceContext
    private EntityManager entityManager;

    private final TransactionTemplate transactionTemplate;

    /**
     * Spring must create the UniqueIndexMigration bean before it can call this constructor, so
     * that bean exists before init runs.
     */
    @SuppressWarnings("unused")
    public RecouvrementMigration(
            PlatformTransactionManager transactionManager,
            UniqueIndexMigration uniqueIndexMigration) {
        this.transactionTemplate = new TransactionTemplate(transactionManager);
    }

    @PostConstruct
    public void init() {
        log.info("RecouvrementMigration: démarrage");
        transactionTemplate.execute(new TransactionCallbackWithoutResult() {
            @Override
            protected void doInTransactionWithoutResult(TransactionStatus status) {
                try {
                    // Blocks until the lock is free, then holds it until this transaction commits
                    // or rolls back, so no explicit unlock is needed.
                    entityManager.createNativeQuery("SELECT pg_advisory_xact_lock(:lockKey)")
                            .setParameter("lockKey", ADVISORY_LOCK_KEY)
                            .getSingleResult();

                    runIfNotExecuted(MIGRATION_KEY_V1, RecouvrementMigration.this::backfillIsRecouvrementTrue);
                    runIfNotExecuted(MIGRATION_KEY_V2, RecouvrementMigration.this::backfillIsRecouvrementNulls);

                    log.info("RecouvrementMigration: terminée");
                } catch (Exception e) {
                    log.error("RecouvrementMigration échouée: {}", e.getMessage(), e);
                    // The exception is swallowed after marking rollback, so startup continues
                    // while the backfills and their markers are undone together.
                    status.setRollbackOnly();
                }
            }
        });
    }

    /**
     * A recorded key skips the migration; otherwise the migration runs and its key is recorded
     * with a note chosen by whether the key contains v2.
     */
    private void runIfNotExecuted(String migrationKey, Supplier<Integer> migration) {
        if (alreadyExecuted(migrationKey)) {
            log.info("RecouvrementMigration: '{}' déjà exécutée, skip", migrationKey);
            return;
        }
        log.info("RecouvrementMigration: exécution de '{}'...", migrationKey);
        int updated = migration.get();
        markAsExecuted(migrationKey, migrationKey.contains("v2")
                ? "Backfill isRecouvrement: NULL -> false puis recouvrement 6h"
                : "Backfill isRecouvrement: transaction.create_at > facture.create_at + 6h");
        log.info("RecouvrementMigration ({}): {} ligne(s) mise(s) à jour", migrationKey, updated);
    }

    /**
     * The count is read through Number because the numeric type of a native query result depends
     * on the driver; any count above zero means done.
     */
    private boolean alreadyExecuted(String migrationKey) {
        Number count = (Number) entityManager.createNativeQuery("""
            SELECT COUNT(*) FROM app_startup_migration
            WHERE migration_key = :key
        """)
                .setParameter("key", migrationKey)
                .getSingleResult();
        return count.longValue() > 0;
    }

    /**
     * Sets NULL flags on live rows to false, then applies the 6-hour rule. The sum counts each
     * statement's changes, so a row turned false and then true adds 2.
     */
    private int backfillIsRecouvrementNulls() {
        int nullToFalse = entityManager.createNativeQuery("""
            UPDATE transaction
            SET is_recouvrement = false
            WHERE is_recouvrement IS NULL
            AND delete_at IS NULL
        """).executeUpdate();

        int recouvrementTrue = backfillIsRecouvrementTrue();

        return nullToFalse + recouvrementTrue;
    }

    /**
     * Sets the flag to true on live transactions linked to a live facture and created more than 6
     * hours after it. For a facture at 10:00, a transaction at 16:30 becomes true, while one at
     * 15:59 is left unchanged. IS DISTINCT FROM true matches both false and NULL, so rows already
     * true are neither touched nor counted.
     */
    private int backfillIsRecouvrementTrue() {
        return entityManager.createNativeQuery("""
            UPDATE transaction t
            SET is_recouvrement = true
            FROM facture f
            WHERE t.facture_id = f.id
              AND t.facture_id IS NOT NULL
              AND t.facture_id <> ''
              AND t.delete_at IS NULL
              AND f.delete_at IS NULL
              AND t.create_at > f.create_at + INTERVAL '6 hours'
              AND (t.is_recouvrement IS DISTINCT FROM true)
        """).executeUpdate();
    }

    /**
     * The id is global: followed by the key, and ON CONFLICT (id) DO NOTHING turns a repeated
     * insert for the same key into a no-op instead of an error.
     */
    private void markAsExecuted(String migrationKey, String note) {
        entityManager.createNativeQuery("""
            INSERT INTO app_startup_migration
                (id, migration_key, structure_id, executed_at, note, suite_data_version, create_at, update_at)
            VALUES
                (:id, :key, NULL, NOW(), :note, 0, NOW(), NOW())
            ON CONFLICT (id) DO NOTHING
        """)
                .setParameter("id", "global:" + migrationKey)
                .setParameter("key", migrationKey)
                .setParameter("note", note)
                .executeUpdate();
    }
}
