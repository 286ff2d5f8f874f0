/*
 * Brings the PostgreSQL schema into line at startup: extensions, helper tables, partial unique
 * indexes, CHECK constraints and dashboard indexes, mostly guarded with IF [NOT] EXISTS so they
 * can run on every start. The init method drives three phases in a fixed order. First, a separate
 * transaction creates the extensions. Second, one transaction under an advisory lock applies light
 * DDL through the shared EntityManager. Third, CREATE and DROP INDEX CONCURRENTLY statements go
 * over raw autocommit JDBC connections taken from the DataSource. The index checks read the
 * catalogs through the EntityManager and may drop an INVALID index as a side effect, so they are
 * only called outside the phase-1 transaction. Most failures are logged rather than rethrown, but
 * the catalog lookups are not wrapped, and neither are the dedup UPDATEs that precede the
 * equipement and departement builds, so an error there escapes init.
 */
package com.pelralio.suite.store.config;

import com.pelralio.suite.store.models.enums.TicketCategory;
import com.pelralio.suite.store.models.enums.TicketInterventionType;
import com.pelralio.suite.store.models.enums.TicketPriority;
import com.pelralio.suite.store.models.enums.TicketSource;
import com.pelralio.suite.store.models.enums.TicketStatus;
import com.pelralio.suite.store.models.enums.TicketSubcategory;

import jakarta.annotation.PostConstruct;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Migration au demarrage : contraintes uniques, index et index de performance dashboard.
 */
@Slf4j
@Component("uniqueIndexMigration")
@Order(Integer.MIN_VALUE + 1)
public class UniqueIndexMigration {

    /**
     * Container-managed shared EntityManager: its native statements join whichever transaction a
     * TransactionTemplate has bound on the current thread, and executeUpdate needs one, which is
     * why every write through it sits inside a template callback.
     */
    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Source of the raw JDBC connections used by execConcurrently; PostgreSQL rejects CREATE or
     * DROP INDEX CONCURRENTLY inside a transaction block, so those statements bypass the
     * EntityManager.
     */
    @Autowired
    private DataSource dataSource;

    /**
     * Default REQUIRED propagation, used for phase 1 and for the soft-delete updates that precede
     * two index builds; each execute commits on return unless rollback-only was set.
     */
    private final TransactionTemplate transactionTemplate;

    /**
     * Same manager, but set to REQUIRES_NEW in the constructor, so the extension step gets a
     * transaction of its own.
     */
    private final TransactionTemplate extensionTransactionTemplate;

    /**
     * Only the injected manager is needed here; entityManager and dataSource are field-injected
     * after construction and are not touched until init runs.
     */
    public UniqueIndexMigration(PlatformTransactionManager transactionManager) {
        this.transactionTemplate = new TransactionTemplate(transactionManager);
        this.extensionTransactionTemplate = new TransactionTemplate(transactionManager);
        this.extensionTransactionTemplate.setPropagationBehavior(
                org.springframework.transaction.TransactionDefinition.PROPAGATION_REQUIRES_NEW);
    }

    /**
     * Runs once after injection, with every step synchronous on the calling thread, so the bean is
     * not ready until all three phases have finished or an unguarded step has thrown.
     */
    @PostConstruct
    public void init() {
        // Creer les extensions dans une transaction separee et isolee.
        // Meme si elle echoue, ca ne marque PAS
        // la transaction principale en rollback-only.
        extensionTransactionTemplate.execute(status -> {
            // Catching here lets the callback return normally; setRollbackOnly then makes the
            // template roll back instead of commit, and init goes on to phase 1 whether or not the
            // extensions were created.
            try {
                createExtention();
            } catch (Exception e) {
                log.error("UniqueIndexMigration: cr\u00e9ation des extensions PostgreSQL \u00e9chou\u00e9e: {}", e.getMessage(), e);
                status.setRollbackOnly();
            }
            return null;
        });

        // Phase 1 runs as one transaction: a failure in any step undoes every earlier phase-1
        // change, since PostgreSQL aborts the whole transaction on the first error anyway.
        transactionTemplate.execute(new TransactionCallbackWithoutResult() {
            @Override
            protected void doInTransactionWithoutResult(TransactionStatus status) {
                // The advisory lock taken first is a transaction-level lock on a fixed key,
                // released at commit or rollback, so a second instance starting at the same time
                // blocks until this phase 1 ends; phases 2 and 3 run after the release and are not
                // serialized by it.
                try {
                    // Advisory lock pour serialiser les instances concurrentes
                    entityManager.createNativeQuery("SELECT pg_advisory_xact_lock(20240003)").getSingleResult();

                    // ── Phase 1 : DDL leger et non-bloquant (dans la transaction) ──
                    dropAppStartupMigrationTableIfExists();
                    // None of these steps reads what another creates; their order only decides
                    // which later steps are skipped when one fails.
                    createShedlockTable();
                    createSpringSessionTables();
                    ensureStructureAssocierStructureId();
                    createRoleStructureUserUniqueIndex();
                    createDepartementStructureUserUniqueIndex();
                    createMouvementIndex();
                    undateConstraintDevisStatus();
                    syncSupportTicketEnumCheckConstraints();

                    log.info("UniqueIndexMigration: contraintes et index non-bloquants OK");
                } catch (Exception e) {
                    // The error is only logged, not rethrown, so startup goes on to phase 2 with
                    // phase 1 rolled back.
                    log.error("UniqueIndexMigration (phase 1) \u00e9chou\u00e9e: {}", e.getMessage(), e);
                    status.setRollbackOnly();
                }
            }
        });

        // ── Phase 2 : index CONCURRENTLY hors transaction ──

        createEquipementUniqueIndexConcurrently();
        // Each index build in phase 2 logs its own failure and lets the next one run.
        createClientUniqueIndexConcurrently();
        createDepartementUniqueIndexConcurrently();
        // The narrower name-and-structure index is dropped only once the wider name, structure and
        // type index is confirmed present and valid; if the new index is INVALID, indexExists
        // drops it and returns false, leaving the old one in place.
        if (indexExists("uk_equipement_name_equipement_type_structure_active")) {
            removeEquipementUniqueIndexConcurrently();
        }

        // ── Phase 3 : index de performance dashboard ──
        createDashboardPerformanceIndexes();
    }

    private void removeEquipementUniqueIndexConcurrently() {
        // If the old index is INVALID, indexExists has already dropped it and returns false, so
        // both branches end with the index gone.
        if (!indexExists("uk_equipement_name_structure_active")) {
            log.debug("Index d\u00e9j\u00e0 supprim\u00e9, skip");
            return;
        }
        execConcurrently("DROP INDEX CONCURRENTLY IF EXISTS uk_equipement_name_structure_active",
            "uk_equipement_name_structure_active");
    }

    private void createEquipementUniqueIndexConcurrently() {
        // Skips both the soft-delete pass and the build once the index exists, so the
        // deduplication only runs until the first successful build.
        if (indexExists("uk_equipement_name_equipement_type_structure_active")) {
            log.debug("UniqueIndexMigration: uk_equipement_name_equipement_type_structure_active d\u00e9j\u00e0 pr\u00e9sent, skip");
            return;
        }

        // The duplicate cleanup commits in its own transaction before the concurrent build,
        // because the build runs on a separate autocommit connection and must see no active
        // duplicates, or it fails and leaves an INVALID index.
        transactionTemplate.execute((status) -> {

            // Keeps, for each active (name, structure_id, equipement_type), the row with the
            // latest create_at and soft-deletes the others; NULLS LAST makes a dated row win over
            // an undated one. Example: three active rows named A in structure S with type T,
            // created t1 < t2 < t3, leave only the t3 row with delete_at still NULL.
            entityManager.createNativeQuery("""
        UPDATE equipement
        SET delete_at = NOW()
        WHERE delete_at IS NULL
          AND id NOT IN (
              SELECT DISTINCT ON (name, structure_id, equipement_type) id
                FROM equipement
                WHERE delete_at IS NULL
                ORDER BY name, structure_id, equipement_type, create_at DESC NULLS LAST
          )
    """).executeUpdate();

      return null;
        });
        execConcurrently(
                "CREATE UNIQUE INDEX CONCURRENTLY IF NOT EXISTS " +
                        "uk_equipement_name_equipement_type_structure_active " +
                        "ON equipement (name, structure_id, equipement_type) " +
                        "WHERE delete_at IS NULL",
                "uk_equipement_name_equipement_type_structure_active"
        );

    }

    // ═══════════════════════════════════════════════════════════════
    // Phase 1 — DDL leger (dans la transaction)
    // ═══════════════════════════════════════════════════════════════

    // =========================
    // TABLE APP_STARTUP_MIGRATION
    // =========================
    private void dropAppStartupMigrationTableIfExists() {
        // A missing table is created in its final shape, and an existing one is brought to that
        // shape in place, so both paths end with PK(id) and the unique key on (migration_key,
        // structure_id).
        if (!tableExists("app_startup_migration")) {
            createAppStartupMigrationTable();
            return;
        }
        ensureAppStartupMigrationSchemaAndConstraints();
    }

    private void createAppStartupMigrationTable() {

        // structure_id stays nullable; under the unique index below, two rows with the same
        // migration_key and a NULL structure_id do not conflict, because PostgreSQL treats NULLs
        // as distinct by default.
        entityManager.createNativeQuery("""
        CREATE TABLE IF NOT EXISTS app_startup_migration (
            id TEXT PRIMARY KEY,
            migration_key VARCHAR(120) NOT NULL,
            structure_id VARCHAR(120),
            executed_at TIMESTAMPTZ NOT NULL,
            note TEXT,
            suite_data_version BIGINT NOT NULL DEFAULT 0,
            create_at TIMESTAMPTZ NOT NULL DEFAULT now(),
            update_at TIMESTAMPTZ NOT NULL DEFAULT now(),
            delete_at TIMESTAMPTZ
        )
        """).executeUpdate();

        entityManager.createNativeQuery("""
        CREATE UNIQUE INDEX IF NOT EXISTS uq_app_startup_migration_key_structure
        ON app_startup_migration (migration_key, structure_id)
        """).executeUpdate();
    }

    /**
     * Order matters: columns are added, ids filled and duplicates removed, and only then is the
     * primary key moved to id, since ADD PRIMARY KEY fails on null or repeated ids.
     */
    private void ensureAppStartupMigrationSchemaAndConstraints() {
        // Ajout defensif des colonnes si l'ancien schema est encore present.
        entityManager.createNativeQuery("""
                ALTER TABLE app_startup_migration
                    ADD COLUMN IF NOT EXISTS id TEXT
                """).executeUpdate();
        // ADD COLUMN with NOT NULL DEFAULT fills existing rows with the default, so the constraint
        // holds on a populated table.
        entityManager.createNativeQuery("""
                ALTER TABLE app_startup_migration
                    ADD COLUMN IF NOT EXISTS suite_data_version BIGINT NOT NULL DEFAULT 0
                """).executeUpdate();
        entityManager.createNativeQuery("""
                ALTER TABLE app_startup_migration
                    ADD COLUMN IF NOT EXISTS create_at TIMESTAMPTZ NOT NULL DEFAULT now()
                """).executeUpdate();
        entityManager.createNativeQuery("""
                ALTER TABLE app_startup_migration
                    ADD COLUMN IF NOT EXISTS update_at TIMESTAMPTZ NOT NULL DEFAULT now()
                """).executeUpdate();
        entityManager.createNativeQuery("""
                ALTER TABLE app_startup_migration
                    ADD COLUMN IF NOT EXISTS delete_at TIMESTAMPTZ
                """).executeUpdate();

        // Builds id as the normalized structure plus ':' plus migration_key, with a blank or NULL
        // structure mapped to 'global'. Example: structure_id ' S1 ' and key m1 give 'S1:m1', and
        // NULL with m1 gives 'global:m1'. Ids that are already set are left as they are.
        entityManager.createNativeQuery("""
                UPDATE app_startup_migration
                SET id = (
                    CASE
                        WHEN structure_id IS NULL OR TRIM(structure_id) = '' THEN 'global'
                        ELSE TRIM(structure_id)
                    END
                ) || ':' || migration_key
                WHERE id IS NULL OR TRIM(id) = ''
                """).executeUpdate();

        // Keeps one row per migration_key and normalized structure, the same pair that forms the
        // id above, choosing the latest executed_at, then update_at, then create_at. ctid
        // identifies rows physically because no column is yet known to be unique. Afterwards the
        // ids computed above are unique among themselves.
        entityManager.createNativeQuery("""
                DELETE FROM app_startup_migration a
                WHERE a.ctid NOT IN (
                    SELECT DISTINCT ON (
                        migration_key,
                        CASE
                            WHEN structure_id IS NULL OR TRIM(structure_id) = '' THEN 'global'
                            ELSE TRIM(structure_id)
                        END
                    ) ctid
                    FROM app_startup_migration
                    ORDER BY
                        migration_key,
                        CASE
                            WHEN structure_id IS NULL OR TRIM(structure_id) = '' THEN 'global'
                            ELSE TRIM(structure_id)
                        END,
                        executed_at DESC NULLS LAST,
                        update_at DESC NULLS LAST,
                        create_at DESC NULLS LAST
                )
                """).executeUpdate();

        // The key is re-created only when it is not exactly the single column id, for instance
        // when an older key spans several columns or when no key exists; DROP ... IF EXISTS covers
        // the case with no key.
        if (!primaryKeyIsOnId("app_startup_migration")) {
            entityManager.createNativeQuery("""
                    ALTER TABLE app_startup_migration DROP CONSTRAINT IF EXISTS app_startup_migration_pkey
                    """).executeUpdate();
            entityManager.createNativeQuery("""
                    ALTER TABLE app_startup_migration ADD CONSTRAINT app_startup_migration_pkey PRIMARY KEY (id)
                    """).executeUpdate();
        }

        // Repeated here because an existing table may lack this index. Rows that repeat the raw
        // pair also repeat the normalized pair, so the delete above has already removed them and
        // the build cannot hit them.
        entityManager.createNativeQuery("""
                CREATE UNIQUE INDEX IF NOT EXISTS uq_app_startup_migration_key_structure
                ON app_startup_migration (migration_key, structure_id)
                """).executeUpdate();
        log.info("UniqueIndexMigration: app_startup_migration align\u00e9e (colonnes + PK(id) + unique key/structure)");
    }

    @SuppressWarnings("unchecked")
    private boolean primaryKeyIsOnId(String tableName) {
        // Lists the primary-key columns of the public table through pg_constraint, one row per key
        // column in attnum order; contype 'p' selects the primary key.
        List<String> cols = entityManager.createNativeQuery("""
                SELECT a.attname
                FROM pg_constraint c
                JOIN pg_class t ON t.oid = c.conrelid
                JOIN pg_namespace n ON n.oid = t.relnamespace
                JOIN unnest(c.conkey) AS k(attnum) ON true
                JOIN pg_attribute a ON a.attrelid = t.oid AND a.attnum = k.attnum
                WHERE n.nspname = 'public'
                  AND t.relname = :tableName
                  AND c.contype = 'p'
                ORDER BY a.attnum
                """).setParameter("tableName", tableName).getResultList();
        // True only for a one-column key named id, compared case-insensitively; an empty list (no
        // key) or a composite key gives false.
        return cols.size() == 1 && "id".equalsIgnoreCase(cols.get(0));
    }

    private boolean tableExists(String tableName) {
        Number count = (Number) entityManager.createNativeQuery("""
                SELECT COUNT(*) FROM information_schema.tables
                WHERE table_schema = 'public' AND table_name = :tableName
                """).setParameter("tableName", tableName).getSingleResult();
        // COUNT(*) comes back as a bigint and is read through Number, so the driver's numeric type
        // does not matter; only the public schema is searched.
        return count.longValue() > 0;
    }


    // =========================
    // TABLE SHEDLOCK
    // =========================
    private void createShedlockTable() {
        // The primary key allows one row per lock name; CREATE TABLE IF NOT EXISTS leaves an
        // existing table untouched even if its columns differ.
        entityManager.createNativeQuery("""
            CREATE TABLE IF NOT EXISTS shedlock (
                name       VARCHAR(64)  NOT NULL,
                lock_until TIMESTAMP    NOT NULL,
                locked_at  TIMESTAMP    NOT NULL,
                locked_by  VARCHAR(255) NOT NULL,
                PRIMARY KEY (name)
            )
        """).executeUpdate();
        log.debug("createShedlockTable: table shedlock OK");
    }

    // =========================
    // TABLES SPRING SESSION JDBC
    // =========================
    private void createSpringSessionTables() {
        // Table names match the Spring Session JDBC defaults; as with shedlock, an existing table
        // is kept as it is.
        entityManager.createNativeQuery("""
            CREATE TABLE IF NOT EXISTS spring_session (
                primary_id CHAR(36) NOT NULL,
                session_id CHAR(36) NOT NULL,
                creation_time BIGINT NOT NULL,
                last_access_time BIGINT NOT NULL,
                max_inactive_interval INT NOT NULL,
                expiry_time BIGINT NOT NULL,
                principal_name VARCHAR(100),
                CONSTRAINT spring_session_pkey PRIMARY KEY (primary_id)
            )
        """).executeUpdate();

        entityManager.createNativeQuery("""
            CREATE UNIQUE INDEX IF NOT EXISTS spring_session_ix1 ON spring_session (session_id)
        """).executeUpdate();

        entityManager.createNativeQuery("""
            CREATE INDEX IF NOT EXISTS spring_session_ix2 ON spring_session (expiry_time)
        """).executeUpdate();

        entityManager.createNativeQuery("""
            CREATE INDEX IF NOT EXISTS spring_session_ix3 ON spring_session (principal_name)
        """).executeUpdate();

        // ON DELETE CASCADE removes a session's attributes when its spring_session row is deleted,
        // so this table has to be created after spring_session, which it references.
        entityManager.createNativeQuery("""
            CREATE TABLE IF NOT EXISTS spring_session_attributes (
                session_primary_id CHAR(36) NOT NULL,
                attribute_name VARCHAR(200) NOT NULL,
                attribute_bytes BYTEA NOT NULL,
                CONSTRAINT spring_session_attributes_pkey PRIMARY KEY (session_primary_id, attribute_name),
                CONSTRAINT spring_session_attributes_fk FOREIGN KEY (session_primary_id)
                    REFERENCES spring_session (primary_id) ON DELETE CASCADE
            )
        """).executeUpdate();

        log.debug("createSpringSessionTables: tables spring_session OK");
    }

    private void createMouvementIndex() {
        // Partial index over active rows only; the planner can only use it for queries whose WHERE
        // clause implies delete_at IS NULL.
        entityManager.createNativeQuery(
                "CREATE INDEX IF NOT EXISTS idx_mouvement_stock_equipement_structure_not_deleted\n" +
                        "        ON mouvement_stock (equipement_id, structure_id)\n" +
                        "        WHERE delete_at IS NULL"
        ).executeUpdate();
        log.debug("createMouvementIndex: index idx_mouvement_stock_equipement_structure_not_deleted OK");
    }

    /**
     * Garantit la colonne {@code structure_id} de {@code structure_associer}, renseignée depuis
     * {@code structure_source_id} lorsqu'elle est vide, puis rendue NOT NULL.
     */
    private void ensureStructureAssocierStructureId() {
        entityManager.createNativeQuery("""
            ALTER TABLE structure_associer
                ADD COLUMN IF NOT EXISTS structure_id VARCHAR(255)
            """).executeUpdate();
        // Rows whose structure_id is NULL or blank take structure_source_id; if that source is
        // also NULL, the SET NOT NULL below fails and phase 1 rolls back.
        entityManager.createNativeQuery("""
            UPDATE structure_associer
            SET structure_id = structure_source_id
            WHERE structure_id IS NULL OR TRIM(structure_id) = ''
            """).executeUpdate();
        entityManager.createNativeQuery("""
            ALTER TABLE structure_associer
                ALTER COLUMN structure_id SET NOT NULL
            """).executeUpdate();
        log.debug("ensureStructureAssocierStructureId: colonne structure_id OK");
    }


    private void createDepartementUniqueIndexConcurrently() {
        if (indexExists("uk_departement_name_structure_active")) {
            log.debug("UniqueIndexMigration: uk_departement_name_structure_active déjà présent, skip");
            return;
        }

        transactionTemplate.execute((status) -> {
            // Same keep-newest soft delete as for equipement, keyed on (departement_name,
            // structure_id), run and committed before the concurrent build on the same columns.
            entityManager.createNativeQuery("""
            UPDATE departement_structureid
            SET delete_at = NOW()
            WHERE delete_at IS NULL
              AND id NOT IN (
                  SELECT DISTINCT ON (departement_name, structure_id) id
                  FROM departement_structureid
                  WHERE delete_at IS NULL
                  ORDER BY departement_name, structure_id, create_at DESC NULLS LAST
              )
        """).executeUpdate();
            return null;
        });

        execConcurrently(
                "CREATE UNIQUE INDEX CONCURRENTLY IF NOT EXISTS " +
                        "uk_departement_name_structure_active " +
                        "ON departement_structureid (departement_name, structure_id) " +
                        "WHERE delete_at IS NULL",
                "uk_departement_name_structure_active"
        );
    }

    private void createRoleStructureUserUniqueIndex() {
        // Built without CONCURRENTLY inside phase 1 and with no dedup pass, so existing active
        // duplicates make it fail and roll back all of phase 1; IF NOT EXISTS turns later starts
        // into a no-op.
        entityManager.createNativeQuery("""
            CREATE UNIQUE INDEX IF NOT EXISTS uk_role_structure_user_unique
                ON role_id_structure_id (role_id, structure_id, user_account_id)
                WHERE delete_at IS NULL
            """).executeUpdate();
        log.debug("UniqueIndexMigration: index uk_role_structure_user_unique OK");
    }

    private void createDepartementStructureUserUniqueIndex() {
        // Second partial unique index on departement_structureid, keyed on (departement_id,
        // structure_id, user_id); like the one above, active duplicates make it fail and roll back
        // phase 1.
        entityManager.createNativeQuery("""
            CREATE UNIQUE INDEX IF NOT EXISTS uk_departements_structure_user_unique
                ON departement_structureid (departement_id, structure_id, user_id)
                WHERE delete_at IS NULL
            """).executeUpdate();
        log.debug("UniqueIndexMigration: index uk_departements_structure_user_unique OK");
    }

    // ═══════════════════════════════════════════════════════════════
    // Phase 2 — Index CONCURRENTLY (hors transaction)
    // ═══════════════════════════════════════════════════════════════

    private void createClientUniqueIndexConcurrently() {
        // No soft-delete pass runs first here. Active duplicates on (nom_complet, structure_id)
        // make the build fail, and execConcurrently logs it. At the next start, indexExists drops
        // the INVALID index left behind and the build is retried.
        if (indexExists("uk_client_name_structure_active")) {
            log.debug("UniqueIndexMigration: uk_client_name_structure_active déjà présent, skip");
            return;
        }

        execConcurrently(
                "CREATE UNIQUE INDEX CONCURRENTLY IF NOT EXISTS " +
                        "uk_client_name_structure_active " +
                        "ON client (nom_complet, structure_id) " +
                        "WHERE delete_at IS NULL",
                "uk_client_name_structure_active"
        );
    }

    private void execConcurrently(String ddl, String indexName) {
        // Each call borrows its own connection and closes it on exit, so it never joins the
        // EntityManager transaction; autocommit is forced on because a CONCURRENTLY statement is
        // refused inside a transaction block.
        try (Connection conn = dataSource.getConnection()) {
            conn.setAutoCommit(true);
            try (PreparedStatement ps = conn.prepareStatement(ddl)) {
                ps.execute();
            }
            log.debug("UniqueIndexMigration: index {} OK", indexName);
        } catch (Exception e) {
            log.error("UniqueIndexMigration: création de {} échouée: {}", indexName, e.getMessage(), e);
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // Phase 3 — Index de performance pour dashboards analytiques
    // ═══════════════════════════════════════════════════════════════

    private void createDashboardPerformanceIndexes() {
        // Index structure_id + api_objet_id
        if (!indexExists("idx_facture_structure_objet")) {
            // The indexExists guard matters despite IF NOT EXISTS: that clause would skip an
            // INVALID index with the same name, whereas indexExists drops it first.
            execConcurrently(
                    "CREATE INDEX CONCURRENTLY IF NOT EXISTS idx_facture_structure_objet " +
                            "ON facture (structure_id, api_objet_id) WHERE delete_at IS NULL",
                    "idx_facture_structure_objet"
            );
        }

        if (!indexExists("idx_facture_structure_objet_date")) {
            // With create_at DESC as the last key, newest-first reads within one (structure_id,
            // api_objet_id) can come straight from the index without a sort.
            execConcurrently(
                    "CREATE INDEX CONCURRENTLY IF NOT EXISTS idx_facture_structure_objet_date " +
                            "ON facture (structure_id, api_objet_id, create_at DESC) WHERE delete_at IS NULL",
                    "idx_facture_structure_objet_date"
            );
        }

        if (!indexExists("idx_transaction_structure_objet")) {
            execConcurrently(
                    "CREATE INDEX CONCURRENTLY IF NOT EXISTS idx_transaction_structure_objet " +
                            "ON transaction (structure_id, api_objet_id) WHERE delete_at IS NULL",
                    "idx_transaction_structure_objet"
            );
        }

        if (!indexExists("idx_transaction_structure_objet_date")) {
            execConcurrently(
                    "CREATE INDEX CONCURRENTLY IF NOT EXISTS idx_transaction_structure_objet_date " +
                            "ON transaction (structure_id, api_objet_id, create_at DESC) WHERE delete_at IS NULL",
                    "idx_transaction_structure_objet_date"
            );
        }

        // Single-column indexes on facture_id serve lookups by invoice id, such as joins from
        // facture to its transactions and to facture_equipement rows.
        if (!indexExists("idx_transaction_facture_id")) {
            execConcurrently(
                    "CREATE INDEX CONCURRENTLY IF NOT EXISTS idx_transaction_facture_id " +
                            "ON transaction (facture_id) WHERE delete_at IS NULL",
                    "idx_transaction_facture_id"
            );
        }

        if (!indexExists("idx_facture_equipement_facture_id")) {
            execConcurrently(
                    "CREATE INDEX CONCURRENTLY IF NOT EXISTS idx_facture_equipement_facture_id " +
                            "ON facture_equipement (facture_id) WHERE delete_at IS NULL",
                    "idx_facture_equipement_facture_id"
            );
        }

        if (!indexExists("idx_equipement_structure_objet_type")) {
            execConcurrently(
                    "CREATE INDEX CONCURRENTLY IF NOT EXISTS idx_equipement_structure_objet_type " +
                            "ON equipement (structure_id, api_objet_id, equipement_type) WHERE delete_at IS NULL",
                    "idx_equipement_structure_objet_type"
            );
        }

        if (!indexExists("idx_historique_approv_equip_structure")) {
            execConcurrently(
                    "CREATE INDEX CONCURRENTLY IF NOT EXISTS idx_historique_approv_equip_structure " +
                            "ON historique_approv (equipement_id, structure_id) WHERE delete_at IS NULL",
                    "idx_historique_approv_equip_structure"
            );
        }

        if (!indexExists("idx_depense_structure_objet")) {
            execConcurrently(
                    "CREATE INDEX CONCURRENTLY IF NOT EXISTS idx_depense_structure_objet " +
                            "ON depense (structure_id, api_objet_id) WHERE delete_at IS NULL",
                    "idx_depense_structure_objet"
            );
        }

        if (!indexExists("idx_fond_caisse_structure_objet")) {
            execConcurrently(
                    "CREATE INDEX CONCURRENTLY IF NOT EXISTS idx_fond_caisse_structure_objet " +
                            "ON fond_caisse (structure_id, api_objet_id) WHERE delete_at IS NULL",
                    "idx_fond_caisse_structure_objet"
            );
        }

        if (!indexExists("idx_rapport_vente_structure_objet")) {
            execConcurrently(
                    "CREATE INDEX CONCURRENTLY IF NOT EXISTS idx_rapport_vente_structure_objet " +
                            "ON rapport_vente (structure_id, api_objet_id) WHERE delete_at IS NULL",
                    "idx_rapport_vente_structure_objet"
            );
        }

        // ── Index cross-structure sur api_objet_id (lignes non supprimées) ──

        if (!indexExists("idx_facture_api_objet_id")) {
            // Led by api_objet_id alone, these serve lookups that do not filter on structure_id,
            // which the composite indexes above cannot serve well because structure_id is their
            // leading column.
            execConcurrently(
                    "CREATE INDEX CONCURRENTLY IF NOT EXISTS idx_facture_api_objet_id " +
                            "ON facture (api_objet_id) WHERE delete_at IS NULL",
                    "idx_facture_api_objet_id"
            );
        }

        if (!indexExists("idx_transaction_api_objet_id")) {
            execConcurrently(
                    "CREATE INDEX CONCURRENTLY IF NOT EXISTS idx_transaction_api_objet_id " +
                            "ON transaction (api_objet_id) WHERE delete_at IS NULL",
                    "idx_transaction_api_objet_id"
            );
        }

        if (!indexExists("idx_facture_equipement_api_objet_id")) {
            execConcurrently(
                    "CREATE INDEX CONCURRENTLY IF NOT EXISTS idx_facture_equipement_api_objet_id " +
                            "ON facture_equipement (api_objet_id) WHERE delete_at IS NULL",
                    "idx_facture_equipement_api_objet_id"
            );
        }

        if (!indexExists("idx_equipement_api_objet_id")) {
            execConcurrently(
                    "CREATE INDEX CONCURRENTLY IF NOT EXISTS idx_equipement_api_objet_id " +
                            "ON equipement (api_objet_id) WHERE delete_at IS NULL",
                    "idx_equipement_api_objet_id"
            );
        }

        if (!indexExists("idx_depense_api_objet_id")) {
            execConcurrently(
                    "CREATE INDEX CONCURRENTLY IF NOT EXISTS idx_depense_api_objet_id " +
                            "ON depense (api_objet_id) WHERE delete_at IS NULL",
                    "idx_depense_api_objet_id"
            );
        }

        if (!indexExists("idx_fond_caisse_api_objet_id")) {
            execConcurrently(
                    "CREATE INDEX CONCURRENTLY IF NOT EXISTS idx_fond_caisse_api_objet_id " +
                            "ON fond_caisse (api_objet_id) WHERE delete_at IS NULL",
                    "idx_fond_caisse_api_objet_id"
            );
        }

        if (!indexExists("idx_rapport_vente_api_objet_id")) {
            execConcurrently(
                    "CREATE INDEX CONCURRENTLY IF NOT EXISTS idx_rapport_vente_api_objet_id " +
                            "ON rapport_vente (api_objet_id) WHERE delete_at IS NULL",
                    "idx_rapport_vente_api_objet_id"
            );
        }

        // The vendeur_id and needed_by_account_id indexes cover lookups by those account columns,
        // again only over active rows.
        if (!indexExists("idx_facture_vendeur_id")) {
            execConcurrently(
                    "CREATE INDEX CONCURRENTLY IF NOT EXISTS idx_facture_vendeur_id " +
                            "ON facture (vendeur_id) WHERE delete_at IS NULL",
                    "idx_facture_vendeur_id"
            );
        }

        if (!indexExists("idx_fond_caisse_vendeur_id")) {
            execConcurrently(
                    "CREATE INDEX CONCURRENTLY IF NOT EXISTS idx_fond_caisse_vendeur_id " +
                            "ON fond_caisse (vendeur_id) WHERE delete_at IS NULL",
                    "idx_fond_caisse_vendeur_id"
            );
        }

        if (!indexExists("idx_depense_needed_by_account_id")) {
            execConcurrently(
                    "CREATE INDEX CONCURRENTLY IF NOT EXISTS idx_depense_needed_by_account_id " +
                            "ON depense (needed_by_account_id) WHERE delete_at IS NULL",
                    "idx_depense_needed_by_account_id"
            );
        }

        // Logged even when some builds failed, because execConcurrently does not report failure to
        // its caller.
        log.info("UniqueIndexMigration: index de performance dashboard OK");
    }

    private boolean indexExists(String indexName) {
        // pg_indexes lists both valid and INVALID indexes, which is why validity is checked by a
        // second query.
        Number count = (Number) entityManager.createNativeQuery(
                "SELECT COUNT(*) FROM pg_indexes WHERE schemaname = 'public' AND indexname = :name"
        ).setParameter("name", indexName).getSingleResult();
        // This matches by name only, in the public schema. An INVALID index left by a failed
        // CONCURRENTLY build is dropped and reported as missing, so it gets rebuilt.
        Number invalid = (Number) entityManager.createNativeQuery(
                "SELECT COUNT(*) FROM pg_index i JOIN pg_class c ON c.oid = i.indexrelid " +
                        "JOIN pg_namespace n ON n.oid = c.relnamespace " +
                        "WHERE n.nspname = 'public' AND c.relname = :name AND NOT i.indisvalid"
        ).setParameter("name", indexName).getSingleResult();
        // The drop runs on its own autocommit connection, so the caller must not hold locks on the
        // table in an open transaction; every caller in this class runs outside the phase-1
        // transaction.
        if (invalid.intValue() > 0) {
            execConcurrently("DROP INDEX CONCURRENTLY IF EXISTS " + indexName, indexName);
            return false;
        }
        // Example: a valid index gives a count of 1 and an invalid count of 0, so true; no index
        // gives 0 and 0, so false.
        return count.intValue() > 0;
    }

    private void createExtention() {
        // Creating extensions needs suitable database privileges; a failure here is caught in init
        // inside the REQUIRES_NEW transaction and leaves phase 1 unaffected.
        entityManager.createNativeQuery("CREATE EXTENSION IF NOT EXISTS pg_trgm").executeUpdate();
        entityManager.createNativeQuery("CREATE EXTENSION IF NOT EXISTS fuzzystrmatch").executeUpdate();
        log.debug("UniqueIndexMigration: extensions pg_trgm, fuzzystrmatch OK");
    }


    private void undateConstraintDevisStatus() {
        // Normalise les valeurs historiques avant d'ajouter la CHECK (PostgreSQL valide les lignes existantes).
        entityManager.createNativeQuery("""
        ALTER TABLE devis_client DROP CONSTRAINT IF EXISTS devis_client_devis_status_check
    """).executeUpdate();
        // Example: a NULL status, or one outside PAYE, NON_PAYE and REJETE, becomes NON_PAYE.
        // Dropping the old check first lets this UPDATE run even if an earlier check had a
        // different list.
        entityManager.createNativeQuery("""
        UPDATE devis_client
        SET devis_status = 'NON_PAYE'
        WHERE devis_status IS NULL
           OR devis_status NOT IN ('PAYE', 'NON_PAYE', 'REJETE')
    """).executeUpdate();
        // Added back on every start, which rescans devis_client to validate existing rows.
        entityManager.createNativeQuery("""
        ALTER TABLE devis_client ADD CONSTRAINT devis_client_devis_status_check
        CHECK (devis_status IN ('PAYE', 'NON_PAYE', 'REJETE'))
    """).executeUpdate();
        log.debug("undateConstraintDevisStatus: ALTER TABLE devis_client OK");
    }

    /**
     * Réaligne les contraintes CHECK des colonnes enum de {@code support_ticket} sur les noms
     * actuels des enums ({@code Enum.name()}), pour qu'un enum modifié ne provoque pas d'erreur
     * 23514 à l'INSERT.
     */
    private void syncSupportTicketEnumCheckConstraints() {
        // Returns early when support_ticket is absent, so a database without that table does not
        // fail phase 1.
        Number tableExists = (Number) entityManager.createNativeQuery("""
                SELECT COUNT(*) FROM information_schema.tables
                WHERE table_schema = 'public' AND table_name = 'support_ticket'
                """).getSingleResult();
        if (tableExists.intValue() == 0) {
            return;
        }
        // Any row holding a value that is no longer in its enum makes the ADD CONSTRAINT fail and
        // rolls back phase 1.
        refreshEnumCheckConstraint("support_ticket", "category", TicketCategory.values());
        refreshEnumCheckConstraint("support_ticket", "subcategory", TicketSubcategory.values());
        refreshEnumCheckConstraint("support_ticket", "priority", TicketPriority.values());
        refreshEnumCheckConstraint("support_ticket", "status", TicketStatus.values());
        refreshEnumCheckConstraint("support_ticket", "source", TicketSource.values());
        refreshEnumCheckConstraint("support_ticket", "intervention_type", TicketInterventionType.values());
        log.debug("syncSupportTicketEnumCheckConstraints: support_ticket OK");
    }

    private void refreshEnumCheckConstraint(String table, String column, Enum<?>[] values) {
        // The name table_column_check matches PostgreSQL's default name for a single-column CHECK,
        // so the drop removes a generated constraint as well as one added here.
        String constraintName = table + "_" + column + "_check";
        // Example: for a column priority whose enum has constants A and B, the list is 'A', 'B'
        // and the clause is CHECK (priority IN ('A', 'B')). An enum with no constants would give
        // IN (), which PostgreSQL rejects.
        String inList = Arrays.stream(values)
                .map(e -> "'" + e.name() + "'")
                .collect(Collectors.joining(", "));
        // The drop and the add both run inside the phase-1 transaction, so a failed add also
        // brings the old constraint back on rollback.
        entityManager.createNativeQuery("ALTER TABLE " + table + " DROP CONSTRAINT IF EXISTS " + constraintName)
                .executeUpdate();
        entityManager.createNativeQuery("ALTER TABLE " + table + " ADD CONSTRAINT " + constraintName
                + " CHECK (" + column + " IN (" + inList + "))").executeUpdate();
    }
}
