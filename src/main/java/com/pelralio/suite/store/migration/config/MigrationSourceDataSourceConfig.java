/*
 * Creates a read-only Hikari pool against a separate source database, plus a JdbcTemplate over it,
 * when the migration tool is enabled and migration.source.url is non-empty. Connection details
 * come from MigrationSourceSettings and pool tuning from the migration.source.hikari properties.
 * An optional schema from MigrationProperties sets the connection search path.
 */
package com.pelralio.suite.store.migration.config;

import com.pelralio.suite.store.migration.MigrationProperties;
import com.pelralio.suite.store.migration.util.MigrationSchemaNames;
import com.zaxxer.hikari.HikariDataSource;

import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Read-only datasource for migrating from a source Postgres database defined in props.
 */
@Configuration
@ConditionalOnProperty(name = "migration.tool.enabled", havingValue = "true")
@ConditionalOnExpression("'${migration.source.url:}' != ''")
public class MigrationSourceDataSourceConfig {

    /**
     * migrationJdbcTemplate qualifies on this bean name, which keeps this pool apart from the
     * primary DataSource.
     */
    @Bean(name = "migrationSourceDataSource")
    public DataSource migrationSourceDataSource(
            Environment env,
            MigrationSourceSettings migrationSourceSettings,
            MigrationProperties migrationProperties) {
        HikariDataSource ds = new HikariDataSource();
        ds.setPoolName("MigrationSourcePool");
        ds.setJdbcUrl(migrationSourceSettings.getUrl());
        ds.setUsername(migrationSourceSettings.getUsername());
        ds.setPassword(migrationSourceSettings.getPassword());
        String driver = migrationSourceSettings.getDriverClassName();
        if (driver != null && !driver.isBlank()) {
            ds.setDriverClassName(driver);
        }
        // Connections are marked read-only, to match their use for migration reads.
        ds.setReadOnly(true);
        applySourceHikari(env, ds);
        String rawSchema = migrationProperties.getSourcePostgresSchema();
        if (rawSchema != null && !rawSchema.isBlank()) {
            String schema = MigrationSchemaNames.normalizePostgresSchema(rawSchema);
            // For a non-public schema, each new connection runs SET search_path, so unqualified
            // table names resolve in that schema first and then in public. For schema legacy the
            // statement is "SET search_path TO legacy, public". For public nothing is set.
            if (!"public".equals(schema)) {
                ds.setConnectionInitSql("SET search_path TO " + schema + ", public");
            }
        }
        return ds;
    }

    public static void applySourceHikari(Environment env, HikariDataSource ds) {
        int maxPool = env.getProperty("migration.source.hikari.maximum-pool-size", Integer.class, 2);
        // Pool size is forced to at least 1, so a configured 0 becomes 1. The default is 2.
        ds.setMaximumPoolSize(Math.max(1, maxPool));
        int minIdle = env.getProperty("migration.source.hikari.minimum-idle", Integer.class, 0);
        // Minimum idle is capped at the final pool size, so minimum-idle 5 with pool size 2 gives
        // 2. The default is 0.
        ds.setMinimumIdle(Math.min(minIdle, ds.getMaximumPoolSize()));
        // Defaults are a max lifetime of 10 minutes (600,000 ms), an idle timeout of 5 minutes
        // (300,000 ms), a connection timeout of 20,000 ms and a validation timeout of 5,000 ms.
        long maxLife = env.getProperty("migration.source.hikari.max-lifetime", Long.class, TimeUnit.MINUTES.toMillis(10));
        ds.setMaxLifetime(maxLife);
        long idle = env.getProperty("migration.source.hikari.idle-timeout", Long.class, TimeUnit.MINUTES.toMillis(5));
        ds.setIdleTimeout(idle);
        long connTimeout = env.getProperty("migration.source.hikari.connection-timeout", Long.class, 20000L);
        ds.setConnectionTimeout(connTimeout);
        ds.setValidationTimeout(env.getProperty(
                "migration.source.hikari.validation-timeout",
                Long.class,
                5000L));
    }

    /**
     * JdbcTemplate bound to the read-only source pool, for migration reads only. Not a default
     * candidate, so the program keeps Boot's JdbcTemplate on its own database.
     */
    @Bean(name = "migrationJdbcTemplate", defaultCandidate = false)
    public JdbcTemplate migrationJdbcTemplate(@Qualifier("migrationSourceDataSource") DataSource migrationSourceDataSource) {
        return new JdbcTemplate(migrationSourceDataSource);
    }
}
