package com.pelralio.suite.store.config;

import javax.sql.DataSource;

import org.springframework.boot.autoconfigure.AbstractDependsOnBeanFactoryPostProcessor;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * En profil local, chaque DataSource (et donc JPA) attend EmbeddedPostgresManager : la base
 * embarquée est initialisée et démarrée avant la première connexion.
 */
@Component
@Profile("local")
public class EmbeddedPostgresDataSourceOrder extends AbstractDependsOnBeanFactoryPostProcessor {

    public EmbeddedPostgresDataSourceOrder() {
        // The name must match the EmbeddedPostgresManager bean's name exactly; an unknown name
        // fails the context when a DataSource is created.
        super(DataSource.class, "embeddedPostgresManager");
    }
}
