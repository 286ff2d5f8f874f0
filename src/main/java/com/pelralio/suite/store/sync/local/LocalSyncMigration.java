package com.pelralio.suite.store.sync.local;

import jakarta.annotation.PostConstruct;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Profile;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Schéma de sync du poste local (profil local), au démarrage, dans une seule transaction (un échec
 * est journalisé et annule tout sans bloquer le démarrage) :
 * <ul>
 *   <li>table sync_local_metadata (appareil et dernière version tirée, par structure)</li>
 *   <li>colonne local_change sur les tables synchronisées (celles de SyncOrderProvider)</li>
 *   <li>fonction mark_local_change et triggers BEFORE INSERT OR UPDATE qui passent local_change à
 *   true, sauf pendant l'application d'un pull (app.sync_apply = 'true')</li>
 * </ul>
 */
@Slf4j
@Component("localSyncMigration")
@Profile("local")
@Order(Ordered.HIGHEST_PRECEDENCE)
public class LocalSyncMigration {

    @PersistenceContext
    private EntityManager entityManager;

    private final TransactionTemplate transactionTemplate;
    private final SyncOrderProvider syncOrderProvider;

    public LocalSyncMigration(PlatformTransactionManager transactionManager, SyncOrderProvider syncOrderProvider) {
        this.transactionTemplate = new TransactionTemplate(transactionManager);
        this.syncOrderProvider = syncOrderProvider;
    }

    @PostConstruct
    public void init() {
        // Single transaction, so any failure rolls back every step and startup keeps the previous
        // schema.
        transactionTemplate.executeWithoutResult(status -> {
            try {
                // Transaction-scoped advisory lock, so concurrent starts run the migration one at
                // a time. It is released at commit or rollback.
                entityManager.createNativeQuery("SELECT pg_advisory_xact_lock(20240003)").getSingleResult();
                createMetadataTable();
                // The function must exist before the triggers that call it are created.
                createMarkLocalChangeFunction();
                List<String> tables = syncOrderProvider.getSyncOrder();
                for (String table : tables) {
                    addLocalChangeAndTrigger(table);
                }
                log.info("Sync locale: migration OK ({} tables suivies)", tables.size());
            } catch (Exception e) {
                log.error("Sync locale migration échouée: {}", e.getMessage(), e);
                // Marks rollback instead of rethrowing, so bean creation still succeeds.
                status.setRollbackOnly();
            }
        });
    }

    private void createMetadataTable() {
        entityManager.createNativeQuery("""
                CREATE TABLE IF NOT EXISTS sync_local_metadata (
                    structure_id        UUID PRIMARY KEY,
                    device_id           UUID NOT NULL,
                    last_pulled_version BIGINT NOT NULL DEFAULT 0,
                    updated_at          TIMESTAMPTZ NOT NULL DEFAULT NOW()
                )
                """).executeUpdate();
    }

    /**
     * Un INSERT marque la ligne ; un UPDATE seulement s'il change une colonne hors colonnes de
     * tenue de sync, de sorte que « SET local_change = false » (après push) ou « = true » (reset)
     * garde la valeur écrite.
     */
    private void createMarkLocalChangeFunction() {
        // current_setting with missing_ok true yields null when app.sync_apply was never set, so
        // ordinary writes are marked.
        entityManager.createNativeQuery("""
                CREATE OR REPLACE FUNCTION mark_local_change()
                RETURNS TRIGGER
                LANGUAGE plpgsql
                AS $$
                DECLARE
                    excluded TEXT[] := ARRAY['local_change', 'suite_data_version', 'update_at',
                                             'create_at', 'modified_by_device_id'];
                BEGIN
                    IF current_setting('app.sync_apply', true) = 'true' THEN
                        RETURN NEW;
                    END IF;
                    IF TG_OP = 'INSERT' THEN
                        NEW.local_change := true;
                    ELSIF (to_jsonb(NEW) - excluded) IS DISTINCT FROM (to_jsonb(OLD) - excluded) THEN
                        NEW.local_change := true;
                    END IF;
                    RETURN NEW;
                END;
                $$
                """).executeUpdate();
    }

    private void addLocalChangeAndTrigger(String tableName) {
        // Quotes are doubled as in LocalChangesCollector, and the trigger name is quoted the same
        // way.
        String table = "\"" + tableName.replace("\"", "\"\"") + "\"";
        String trigger = "\"" + ("trg_local_change_" + tableName).replace("\"", "\"\"") + "\"";
        // Existing rows start at false, so only writes made after the migration are collected.
        entityManager.createNativeQuery("ALTER TABLE " + table
                + " ADD COLUMN IF NOT EXISTS local_change BOOLEAN NOT NULL DEFAULT false").executeUpdate();
        // Drop then create, so reruns replace the trigger instead of failing on its existing name.
        entityManager.createNativeQuery("DROP TRIGGER IF EXISTS " + trigger + " ON " + table).executeUpdate();
        entityManager.createNativeQuery("CREATE TRIGGER " + trigger + " BEFORE INSERT OR UPDATE ON " + table
                + " FOR EACH ROW EXECUTE FUNCTION mark_local_change()").executeUpdate();
    }
}
