/*
 * Works out, on each call, the order in which synchronized tables are processed, reading the live
 * PostgreSQL catalogs. One query lists the qualifying tables and another lists every foreign key
 * whose child table is in the public schema. Only edges between two listed tables are kept, as a
 * set of parents per child. A topological pass then puts structure first when it has no synced
 * parent, and repeatedly takes the alphabetically first table whose parents are already placed.
 * Nothing is cached between calls.
 */
package com.pelralio.suite.store.sync.local;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Ordre des tables synchronisées : tables publiques (hors sync_*) qui ont id, suite_data_version,
 * update_at et structure_id (ou la table structure elle-même), les tables référencées par clé
 * étrangère avant celles qui les référencent, puis par nom.
 */
@Component
@Profile("local")
public class SyncOrderProvider {

    /**
     * The count of those three names can reach 3 only when id, suite_data_version and update_at
     * are all present, since a table cannot hold two columns with the same name.
     */
    private static final String SYNCED_TABLES_SQL = """
            SELECT t.table_name
            FROM information_schema.tables t
            WHERE t.table_schema = 'public'
              AND t.table_type = 'BASE TABLE'
              AND t.table_name NOT LIKE 'sync_%'
              AND t.table_name <> 'structure_suite_counter'
              AND (SELECT count(*) FROM information_schema.columns c
                   WHERE c.table_schema = 'public' AND c.table_name = t.table_name
                     AND c.column_name IN ('id', 'suite_data_version', 'update_at')) = 3
              AND (t.table_name = 'structure' OR EXISTS (
                   SELECT 1 FROM information_schema.columns c
                   WHERE c.table_schema = 'public' AND c.table_name = t.table_name
                     AND c.column_name = 'structure_id'))
            """;

    /**
     * Gives one row per foreign key constraint, as (child, parent); two keys to the same parent
     * give two rows, which the parent set absorbs.
     */
    private static final String FOREIGN_KEYS_SQL = """
            SELECT child.relname::text, parent.relname::text
            FROM pg_constraint k
            JOIN pg_class child ON child.oid = k.conrelid
            JOIN pg_class parent ON parent.oid = k.confrelid
            JOIN pg_namespace n ON n.oid = child.relnamespace
            WHERE k.contype = 'f' AND n.nspname = 'public'
            """;

    @PersistenceContext
    private EntityManager entityManager;

    @SuppressWarnings("unchecked")
    public List<String> getSyncOrder() {
        List<String> tables = ((List<Object>) entityManager.createNativeQuery(SYNCED_TABLES_SQL).getResultList())
                .stream().map(Object::toString).toList();
        Set<String> synced = new HashSet<>(tables);
        Map<String, Set<String>> parents = new HashMap<>();
        for (String t : tables) {
            parents.put(t, new HashSet<>());
        }
        for (Object row : entityManager.createNativeQuery(FOREIGN_KEYS_SQL).getResultList()) {
            Object[] cols = (Object[]) row;
            String child = cols[0].toString();
            String parent = cols[1].toString();
            // Self-references are dropped, since a table would otherwise wait for itself and
            // always fall to the cycle case; keys to unsynced tables are dropped because those
            // tables are never placed.
            if (synced.contains(child) && synced.contains(parent) && !child.equals(parent)) {
                parents.get(child).add(parent);
            }
        }
        // Tri topologique ; structure passe en tête, les autres par ordre alphabétique.
        List<String> order = new ArrayList<>(tables.size());
        if (synced.contains("structure") && parents.get("structure").isEmpty()) {
            order.add("structure");
        }
        TreeSet<String> remaining = new TreeSet<>(tables);
        order.forEach(remaining::remove);
        while (!remaining.isEmpty()) {
            // Example: tables a, b and c, where a references c. Remaining is {a, b, c}; a waits, b
            // is free and goes first, then c, then a, giving b, c, a.
            String next = remaining.stream().filter(t -> order.containsAll(parents.get(t))).findFirst()
                    .orElse(remaining.first()); // cycle : on le casse par ordre alphabétique
            order.add(next);
            remaining.remove(next);
        }
        return order;
    }
}
