/*
 * Prepares the PostgreSQL schema for versioned delta sync once at startup, inside one programmatic
 * transaction guarded by an advisory lock. init runs the steps in a fixed order: the per-structure
 * counter table, then a global version sequence lifted to the highest stored version, then the
 * allocation functions, the BEFORE INSERT OR UPDATE trigger function and its triggers, then column
 * widening and additions, indexes, and finally the sync bookkeeping tables. Each statement is
 * written to be rerunnable (IF NOT EXISTS, OR REPLACE, drop then create, or a catalog check
 * first), so repeated starts converge on the same schema. A failure in any step rolls the whole
 * run back and is only logged.
 */
package com.pelralio.suite.store.sync.server;

import jakarta.annotation.PostConstruct;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Profile;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Configure la synchronisation côté serveur (PostgreSQL) pour l'application mobile.
 *
 * Exécution au démarrage (profils dev, prod, migration). En cas d'échec, status.setRollbackOnly()
 * annule la transaction sans propager l'exception.
 *
 * <ul>
 *   <li>Table structure_suite_counter (compteur dédié par structure)</li>
 *   <li>Séquence suite_data_version_seq</li>
 *   <li>Fonction get_next_suite_data_version (utilisée par les triggers)</li>
 *   <li>Fonction update_suite_data_version (compare les valeurs réelles des colonnes)</li>
 *   <li>Triggers sur les tables qui ont structure_id et suite_data_version</li>
 *   <li>suite_data_version en BIGINT (éviter le dépassement au-delà de 2^31)</li>
 *   <li>Colonne modified_by_device_id pour echo prevention</li>
 *   <li>Index optimisés pour le delta sync</li>
 * </ul>
 */
@Slf4j
@Component("serverSyncMigration")
@Profile({"dev", "prod", "migration"})
@Order(Ordered.HIGHEST_PRECEDENCE)
public class ServerSyncMigration {

    // Container-managed shared EntityManager; its native queries join the transaction the template
    // has bound to the current thread, so all steps below run in that one transaction.
    @PersistenceContext
    private EntityManager entityManager;

    // Built by hand because init is a @PostConstruct callback, where Spring's @Transactional proxy
    // does not wrap the call, so the transaction has to be opened programmatically.
    private final TransactionTemplate transactionTemplate;

    public ServerSyncMigration(PlatformTransactionManager transactionManager) {
        this.transactionTemplate = new TransactionTemplate(transactionManager);
    }

    // Runs once while the bean is being initialised, before the application context has finished
    // starting.
    @PostConstruct
    public void init() {
        transactionTemplate.execute(new TransactionCallbackWithoutResult() {
            @Override
            protected void doInTransactionWithoutResult(TransactionStatus status) {
                // pg_advisory_xact_lock waits until no other session holds the same key and is
                // released automatically at commit or rollback, so two instances starting together
                // run these steps one after the other.
                try {
                    // advisory lock pour éviter les exécutions concurrentes
                    entityManager.createNativeQuery("SELECT pg_advisory_xact_lock(20240002)")
                            .getSingleResult();
                    // The counter table must exist before createVersionSequence, whose DO block
                    // reads its maximum.
                    createCounterTable();
                    createVersionSequence();
                    createGetNextVersionFunction();
                    createGetNextVersionBatchFunction();
                    createUpdateVersionTriggerFunction();
                    // CREATE TRIGGER ... EXECUTE FUNCTION needs update_suite_data_version to
                    // exist, so the function step has to come first.
                    createTriggers();
                    migrateSuiteDataVersionToBigint();
                    // Added columns are nullable UUIDs, so existing rows get NULL; the trigger
                    // function leaves this column out of change detection.
                    addModifiedByDeviceIdIfAbsent();
                    createSyncIndexes();
                    // Created last; their sync_ prefix keeps them out of the version scan, the
                    // trigger setup and the trigger function itself.
                    createSyncHistoriqueTables();
                    log.info("Sync server: migration OK");
                } catch (Exception e) {
                    log.error("Sync server migration échouée: {}", e.getMessage(), e);
                    // Because the exception is caught here the template never sees it;
                    // setRollbackOnly makes it roll back instead of commit, undoing every DDL
                    // statement of this run since PostgreSQL DDL is transactional.
                    status.setRollbackOnly();
                }
            }
        });
    }

    /** Table des compteurs de version par structure. */
    private void createCounterTable() {
        // structure_id is the primary key, so there is at most one counter row per structure,
        // starting at 0; here only createVersionSequence reads it, as one source for the sequence
        // floor.
        entityManager.createNativeQuery("""
            CREATE TABLE IF NOT EXISTS structure_suite_counter (
                structure_id      UUID   PRIMARY KEY,
                suite_data_version BIGINT NOT NULL DEFAULT 0
            )
        """).executeUpdate();

        entityManager.createNativeQuery("""
            COMMENT ON TABLE structure_suite_counter IS
            'Stocke un compteur suite_data_version indépendant pour chaque structure.'
        """).executeUpdate();

        log.debug("Sync server: table structure_suite_counter OK");
    }

    /**
     * Séquence de version globale, recalée sur le maximum de suite_data_version
     * déjà présent dans les tables synchronisées.
     */
    private void createVersionSequence() {

        // CACHE 1 makes each nextval take the next value from the shared sequence rather than from
        // a block preallocated per session, so values across sessions follow call order instead of
        // per-session ranges.
        entityManager.createNativeQuery("""
        CREATE SEQUENCE IF NOT EXISTS suite_data_version_seq
        AS BIGINT
        MINVALUE 1
        CACHE 1
    """).executeUpdate();

        // CREATE ... IF NOT EXISTS leaves an existing sequence untouched, so this ALTER is what
        // enforces CACHE 1 on a sequence created earlier with other settings.
        entityManager.createNativeQuery("""
        ALTER SEQUENCE suite_data_version_seq CACHE 1
    """).executeUpdate();

        // -----------------------------------------------------
        // Chercher le maximum dans les tables synchronisées
        // -----------------------------------------------------

        entityManager.createNativeQuery("""
        DO $$
        DECLARE
            v_max BIGINT := 0;
            v_table_max BIGINT;
            v_seq_last BIGINT;
            r RECORD;
        BEGIN
            SELECT COALESCE(MAX(suite_data_version), 0)::BIGINT
              INTO v_table_max
              FROM structure_suite_counter;
            IF COALESCE(v_table_max, 0) > v_max THEN
                v_max := v_table_max;
            END IF;

            FOR r IN
                SELECT table_schema, table_name
                FROM information_schema.columns
                WHERE table_schema = 'public'
                  AND column_name = 'suite_data_version'
                  AND table_name NOT LIKE 'sync_%%'
                  AND table_name <> 'structure_suite_counter'
            LOOP
                EXECUTE format(
                    'SELECT COALESCE(MAX(suite_data_version), 0)::BIGINT FROM %I.%I',
                    r.table_schema,
                    r.table_name
                )
                INTO v_table_max;

                IF COALESCE(v_table_max, 0) > v_max THEN
                    v_max := v_table_max;
                END IF;
            END LOOP;

            SELECT last_value
            INTO v_seq_last
            FROM suite_data_version_seq;

            IF v_max > v_seq_last THEN
                PERFORM setval('suite_data_version_seq', v_max, true);
            END IF;
        END $$;
    """).executeUpdate();

        // The DO block has raised the sequence to the largest suite_data_version in
        // structure_suite_counter and in each public table with that column, sync_ tables aside;
        // setval with true makes the next nextval return that maximum plus 1. Example: stored
        // maxima 57 and 12 with last_value 10 give setval 57 and a next version of 58; had
        // last_value been 80, nothing would change, since the block only moves the sequence
        // forward. Empty tables count as 0 through COALESCE.
        log.debug("Sync server: séquence suite_data_version_seq OK");
    }

    /**
     * get_next_suite_data_version(UUID) : alloue la version suivante depuis la séquence globale
     * (le paramètre structure n'est pas utilisé). Utilisée par le trigger.
     */
    private void createGetNextVersionFunction() {

        // Drops a zero-argument overload of the same name if one exists; PostgreSQL identifies
        // functions by name and argument types, so CREATE OR REPLACE below would otherwise leave
        // both side by side.
        entityManager.createNativeQuery(
                "DROP FUNCTION IF EXISTS get_next_suite_data_version()"
        ).executeUpdate();

        // Every table and every structure draw from the one sequence, so two rows never receive
        // the same version and versions rise in allocation order whatever the table.
        entityManager.createNativeQuery("""
        CREATE OR REPLACE FUNCTION get_next_suite_data_version(p_structure_id UUID)
        RETURNS BIGINT
        LANGUAGE plpgsql
        AS $$
        BEGIN
            RETURN nextval('suite_data_version_seq');
        END;
        $$
    """).executeUpdate();

        entityManager.createNativeQuery("""
        COMMENT ON FUNCTION get_next_suite_data_version(UUID) IS
        'Alloue un suite_data_version global via la séquence (lock-free).'
    """).executeUpdate();

        log.debug("Sync server: fonction get_next_suite_data_version OK");
    }

    /** Réserve p_count versions consécutives et retourne la valeur précédant la première (non utilisé par les triggers). */
    private void createGetNextVersionBatchFunction() {
        // The advisory lock is keyed on the sequence's OID and held until the calling transaction
        // ends, so concurrent batch callers take their values one caller at a time. Example with
        // no other nextval in between: last value 100 and p_count 3 give 101, 102 and 103, and the
        // function returns 100. With p_count of 1 or less exactly one value is consumed and the
        // result is still the value before it.
        entityManager.createNativeQuery("""
            CREATE OR REPLACE FUNCTION get_next_suite_data_version_batch(p_structure_id UUID, p_count INT)
            RETURNS BIGINT
            LANGUAGE plpgsql
            AS $$
            DECLARE
                v_first BIGINT;
            BEGIN
                PERFORM pg_advisory_xact_lock('suite_data_version_seq'::regclass::oid::bigint);
                v_first := nextval('suite_data_version_seq');
                IF p_count > 1 THEN
                    PERFORM nextval('suite_data_version_seq')
                      FROM generate_series(2, p_count);
                END IF;
                RETURN v_first - 1;
            END;
            $$
        """).executeUpdate();

        log.debug("Sync server: fonction get_next_suite_data_version_batch OK");
    }

    /**
     * update_suite_data_version(): trigger BEFORE INSERT OR UPDATE.
     * Utilise get_next_suite_data_version(structure_id).
     */
    private void createUpdateVersionTriggerFunction() {
        // Per row the function returns early, leaving the version alone, for sync_ tables and for
        // sessions that mark themselves as applying sync data through app.sync_apply or one of the
        // listed application_name values; current_setting with true yields NULL instead of an
        // error when a setting is unset. The structure key is id on the structure table and
        // structure_id elsewhere; a table with neither column is returned unchanged. An INSERT
        // always gets a fresh version, overwriting any value supplied.
        entityManager.createNativeQuery("""
            CREATE OR REPLACE FUNCTION update_suite_data_version()
            RETURNS TRIGGER
            LANGUAGE plpgsql
            AS $$
            DECLARE
                v_sync_apply       TEXT;
                v_application_name TEXT;
                col_name           TEXT;
                old_value          TEXT;
                new_value          TEXT;
                has_changes        BOOLEAN := false;
                structureKey       UUID;
            BEGIN
                IF TG_TABLE_NAME LIKE 'sync_%' THEN
                    RETURN COALESCE(NEW, OLD);
                END IF;

                v_sync_apply       := current_setting('app.sync_apply', true);
                v_application_name := current_setting('application_name', true);

                IF v_sync_apply = 'true'
                   OR v_application_name IN ('sync_worker', 'flutter_fdw_sync', 'sync_manual') THEN
                    RETURN COALESCE(NEW, OLD);
                END IF;

                IF TG_TABLE_NAME = 'structure' THEN
                    structureKey := NEW.id;
                ELSIF EXISTS (
                    SELECT 1 FROM information_schema.columns
                    WHERE table_name  = TG_TABLE_NAME
                      AND column_name = 'structure_id'
                ) THEN
                    structureKey := NEW.structure_id;
                ELSE
                    RETURN NEW;
                END IF;

                IF TG_OP = 'INSERT' THEN
                    NEW.suite_data_version := get_next_suite_data_version(structureKey);
                    RETURN NEW;
                END IF;

                IF TG_OP = 'UPDATE' THEN
                    FOR col_name IN
                        SELECT column_name
                        FROM information_schema.columns
                        WHERE table_schema = TG_TABLE_SCHEMA
                          AND table_name   = TG_TABLE_NAME
                          AND column_name NOT IN (
                              'suite_data_version', 'update_at',
                              'create_at', 'local_change', 'modified_by_device_id'
                          )
                    LOOP
                        EXECUTE format('SELECT ($1).%I::TEXT', col_name)
                            INTO old_value USING OLD;
                        EXECUTE format('SELECT ($1).%I::TEXT', col_name)
                            INTO new_value USING NEW;

                        IF old_value IS DISTINCT FROM new_value THEN
                            has_changes := true;
                            EXIT;
                        END IF;
                    END LOOP;

                    IF has_changes THEN
                        NEW.suite_data_version := get_next_suite_data_version(structureKey);
                    ELSE
                        NEW.suite_data_version := OLD.suite_data_version;
                    END IF;

                    RETURN NEW;
                END IF;

                RETURN COALESCE(NEW, OLD);
            END;
            $$
        """).executeUpdate();

        // In the UPDATE branch above, each column except the bookkeeping ones is compared as text
        // with IS DISTINCT FROM, so NULL against NULL counts as equal; the first difference draws
        // a new version, otherwise OLD's version is kept even if the statement set another.
        // Example: an update touching only update_at keeps version 42, while one changing a name
        // column gets the next sequence value.
        entityManager.createNativeQuery("""
            COMMENT ON FUNCTION update_suite_data_version() IS
            'Détecte les changements réels et incrémente suite_data_version par structure.'
        """).executeUpdate();

        log.debug("Sync server: fonction update_suite_data_version OK");
    }

    /**
     * Crée les triggers INSERT/UPDATE sur les tables qui ont structure_id et suite_data_version,
     * et les retire des tables sans suite_data_version.
     */
    private void createTriggers() {
        // The first loop drops the trigger from tables that have structure_id but no
        // suite_data_version, and from structure when it lacks that column, since the function
        // assigns NEW.suite_data_version and would raise an error there. The second loop drops and
        // recreates it on each table having both columns, plus structure when it has the version
        // column; dropping first lets reruns succeed even though CREATE TRIGGER fails on an
        // existing name. Triggers are named trg_update_suite_data_version_ followed by the table
        // name.
        entityManager.createNativeQuery("""
                DO $$
                DECLARE
                    r            RECORD;
                    trigger_name TEXT;
                BEGIN
                    -- Retirer les triggers sur les tables sans suite_data_version (ex. support_ticket)
                    FOR r IN (
                        SELECT 'public' AS table_schema, 'structure' AS table_name
                        WHERE NOT EXISTS (
                            SELECT 1 FROM information_schema.columns
                            WHERE table_schema = 'public'
                              AND table_name   = 'structure'
                              AND column_name  = 'suite_data_version'
                        )
                        UNION
                        SELECT c.table_schema, c.table_name
                        FROM information_schema.columns c
                        WHERE c.column_name  = 'structure_id'
                          AND c.table_schema = 'public'
                          AND c.table_name NOT LIKE 'sync_%'
                          AND c.table_name <> 'structure_suite_counter'
                          AND NOT EXISTS (
                              SELECT 1 FROM information_schema.columns v
                              WHERE v.table_schema = c.table_schema
                                AND v.table_name   = c.table_name
                                AND v.column_name  = 'suite_data_version'
                          )
                    )
                    LOOP
                        trigger_name := 'trg_update_suite_data_version_' || r.table_name;
                        EXECUTE format(
                            'DROP TRIGGER IF EXISTS %I ON %I.%I',
                            trigger_name, r.table_schema, r.table_name
                        );
                        RAISE NOTICE 'Trigger supprimé (sans suite_data_version): %.%',
                            r.table_schema, r.table_name;
                    END LOOP;

                    -- Créer les triggers uniquement sur les tables avec suite_data_version
                    FOR r IN (
                        SELECT 'public' AS table_schema, 'structure' AS table_name
                        WHERE EXISTS (
                            SELECT 1 FROM information_schema.columns
                            WHERE table_schema = 'public'
                              AND table_name   = 'structure'
                              AND column_name  = 'suite_data_version'
                        )
                        UNION
                        SELECT c.table_schema, c.table_name
                        FROM information_schema.columns c
                        WHERE c.column_name  = 'structure_id'
                          AND c.table_schema = 'public'
                          AND c.table_name NOT LIKE 'sync_%'
                          AND c.table_name <> 'structure_suite_counter'
                          AND EXISTS (
                              SELECT 1 FROM information_schema.columns v
                              WHERE v.table_schema = c.table_schema
                                AND v.table_name   = c.table_name
                                AND v.column_name  = 'suite_data_version'
                          )
                    )
                    LOOP
                        trigger_name := 'trg_update_suite_data_version_' || r.table_name;

                        EXECUTE format(
                            'DROP TRIGGER IF EXISTS %I ON %I.%I',
                            trigger_name, r.table_schema, r.table_name
                        );

                        EXECUTE format(
                            'CREATE TRIGGER %I
                             BEFORE INSERT OR UPDATE
                             ON %I.%I
                             FOR EACH ROW
                             EXECUTE FUNCTION update_suite_data_version()',
                            trigger_name, r.table_schema, r.table_name
                        );

                        RAISE NOTICE 'Trigger créé: %.%.%',
                            trigger_name, r.table_schema, r.table_name;
                    END LOOP;
                END $$
            """).executeUpdate();

        log.debug("Sync server: triggers update_suite_data_version OK");
    }

    /** suite_data_version doit être BIGINT (éviter le dépassement au-delà de 2^31). */
    private void migrateSuiteDataVersionToBigint() {
        // Only columns the catalog still reports as integer are altered, so tables already at
        // BIGINT are skipped and a rerun does nothing; every stored value fits unchanged. Changing
        // integer to BIGINT rewrites the table under an exclusive lock, so a first run on a large
        // table blocks its writers while it lasts.
        entityManager.createNativeQuery("""
            DO $$
            DECLARE
                r RECORD;
            BEGIN
                FOR r IN
                    SELECT table_name
                    FROM information_schema.columns
                    WHERE column_name = 'suite_data_version'
                      AND data_type   = 'integer'
                      AND table_schema = 'public'
                LOOP
                    EXECUTE format(
                        'ALTER TABLE %I ALTER COLUMN suite_data_version TYPE BIGINT',
                        r.table_name
                    );
                    RAISE NOTICE 'suite_data_version migré vers BIGINT : %', r.table_name;
                END LOOP;
            END $$
        """).executeUpdate();

        log.debug("Sync server: migration BIGINT OK");
    }

    /** Colonne modified_by_device_id recommandée (echo prevention). */
    private void addModifiedByDeviceIdIfAbsent() {
        // Covers each public table having suite_data_version, with no sync_ filter, and adds the
        // column only where the catalog shows none, so reruns add nothing.
        entityManager.createNativeQuery("""
            DO $$
            DECLARE
                r RECORD;
            BEGIN
                FOR r IN
                    SELECT DISTINCT table_name
                    FROM information_schema.columns
                    WHERE column_name  = 'suite_data_version'
                      AND table_schema = 'public'
                LOOP
                    IF NOT EXISTS (
                        SELECT 1
                        FROM information_schema.columns
                        WHERE table_schema = 'public'
                          AND table_name   = r.table_name
                          AND column_name  = 'modified_by_device_id'
                    ) THEN
                        EXECUTE format(
                            'ALTER TABLE %I ADD COLUMN modified_by_device_id UUID',
                            r.table_name
                        );
                        RAISE NOTICE 'modified_by_device_id ajouté : %', r.table_name;
                    END IF;
                END LOOP;
            END $$
        """).executeUpdate();

        log.debug("Sync server: modified_by_device_id OK");
    }

    /** Index sur suite_data_version et update_at pour optimiser le pull incrémental. */
    private void createSyncIndexes() {
        // For each public table having suite_data_version, creates an index on that column and,
        // when the table also has update_at, one on update_at; IF NOT EXISTS matches by index name
        // only, so an existing index with the same name is kept even if its definition differs.
        entityManager.createNativeQuery("""
            DO $$
            DECLARE
                r RECORD;
            BEGIN
                FOR r IN
                    SELECT DISTINCT table_name
                    FROM information_schema.columns
                    WHERE column_name  = 'suite_data_version'
                      AND table_schema = 'public'
                LOOP
                    EXECUTE format(
                        'CREATE INDEX IF NOT EXISTS idx_%I_suite_data_version ON %I(suite_data_version)',
                        r.table_name, r.table_name
                    );

                    IF EXISTS (
                        SELECT 1 FROM information_schema.columns
                        WHERE table_name  = r.table_name
                          AND column_name = 'update_at'
                    ) THEN
                        EXECUTE format(
                            'CREATE INDEX IF NOT EXISTS idx_%I_update_at ON %I(update_at)',
                            r.table_name, r.table_name
                        );
                    END IF;
                END LOOP;
            END $$
        """).executeUpdate();

        log.debug("Sync server: index sync OK");
    }

    /** Crée les tables sync_historique et sync_conflict_log si elles n'existent pas. */
    private void createSyncHistoriqueTables() {
        // One row per structure keyed by structure_id, with last pull and push times, a change
        // total and last_version; the counters default to 0 and updated_at to the insert time.
        entityManager.createNativeQuery("""
            CREATE TABLE IF NOT EXISTS sync_historique (
                structure_id           UUID PRIMARY KEY,
                last_success_pull_at   TIMESTAMPTZ,
                last_success_push_at   TIMESTAMPTZ,
                total_changes          BIGINT NOT NULL DEFAULT 0,
                last_version           BIGINT NOT NULL DEFAULT 0,
                updated_at             TIMESTAMPTZ NOT NULL DEFAULT NOW()
            )
        """).executeUpdate();
        // Mapped by the SyncConflictLog entity, whose IDENTITY id relies on this BIGSERIAL
        // default; only structure_id and created_at are required.
        entityManager.createNativeQuery("""
            CREATE TABLE IF NOT EXISTS sync_conflict_log (
                id            BIGSERIAL PRIMARY KEY,
                structure_id  UUID NOT NULL,
                device_id     UUID,
                table_name    TEXT,
                row_id        TEXT,
                error_code    TEXT,
                created_at    TIMESTAMPTZ NOT NULL DEFAULT NOW()
            )
        """).executeUpdate();
        // Column order with created_at descending suits queries that filter on structure_id and
        // read its entries newest first.
        entityManager.createNativeQuery("CREATE INDEX IF NOT EXISTS idx_sync_conflict_log_structure_created ON sync_conflict_log (structure_id, created_at DESC)")
                .executeUpdate();
        log.debug("Sync server: tables sync_historique / sync_conflict_log OK");
    }
}
