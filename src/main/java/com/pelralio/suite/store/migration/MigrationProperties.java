package com.pelralio.suite.store.migration;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/** Réglages de l'outil de migration (migration.*). */
@Getter
@Setter
@Component
@ConfigurationProperties(prefix = "migration")
public class MigrationProperties {

    /** Schéma PostgreSQL de la base source (migration.source-postgres-schema) ; vide ou "public" : aucun search_path. */
    private String sourcePostgresSchema;
}
