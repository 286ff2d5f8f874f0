package com.pelralio.suite.store.migration.util;

import java.util.Locale;
import java.util.regex.Pattern;

/** Noms de schéma PostgreSQL validés avant d'être concaténés dans du SQL. */
public final class MigrationSchemaNames {

    /** Identifiant PostgreSQL non quoté : lettre ou _, puis lettres, chiffres, _ ou $ ; 63 caractères au plus. */
    private static final Pattern IDENTIFIER = Pattern.compile("[a-z_][a-z0-9_$]{0,62}");

    private MigrationSchemaNames() {
    }

    /**
     * Retire les espaces et met en minuscules (comme PostgreSQL le fait pour un nom non quoté) ;
     * refuse tout ce qui n'est pas un identifiant simple.
     */
    public static String normalizePostgresSchema(String raw) {
        // Locale.ROOT keeps lowercasing independent of the JVM locale. Null becomes an empty
        // string, which the pattern rejects. " Sales " becomes "sales".
        String schema = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        if (!IDENTIFIER.matcher(schema).matches()) {
            // The message shows the raw input, before trimming.
            throw new IllegalArgumentException("Nom de schema PostgreSQL invalide : " + raw);
        }
        return schema;
    }
}
