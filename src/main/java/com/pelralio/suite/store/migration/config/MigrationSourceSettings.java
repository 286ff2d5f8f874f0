package com.pelralio.suite.store.migration.config;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/** Connexion à la base source de la migration (migration.source.*). */
@Getter
@Setter
@Component
@ConfigurationProperties(prefix = "migration.source")
public class MigrationSourceSettings {

    private String url;

    private String username;

    private String password;

    /** Vide : Hikari choisit le pilote d'après l'URL JDBC. */
    private String driverClassName;

    /**
     * URL JDBC ; pour PostgreSQL, readOnlyMode=always est ajouté s'il manque, sinon le pilote
     * n'applique pas la lecture seule du pool aux connexions en autocommit.
     */
    public String getUrl() {
        // A null URL, a non-PostgreSQL URL, or a URL that already sets readOnlyMode is returned
        // unchanged, so an explicit value wins.
        if (url == null || !url.startsWith("jdbc:postgresql:") || url.contains("readOnlyMode=")) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + "readOnlyMode=always";
    }
}
