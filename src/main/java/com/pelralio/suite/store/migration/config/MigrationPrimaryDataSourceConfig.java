/*
 * Builds the primary application DataSource, a Hikari pool named MigrationTargetPool, when the
 * migration tool is enabled and the local profile is not active. Connection settings come from the
 * standard spring.datasource properties, and pool tuning comes from applyTargetHikari.
 */
package com.pelralio.suite.store.migration.config;

import com.zaxxer.hikari.HikariDataSource;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;
import org.springframework.core.env.Environment;

@Configuration
@ConditionalOnProperty(name = "migration.tool.enabled", havingValue = "true")
@Profile("!local")
public class MigrationPrimaryDataSourceConfig {

    @Bean
    @Primary
    public DataSource dataSource(Environment env) {
        HikariDataSource ds = new HikariDataSource();
        ds.setPoolName("MigrationTargetPool");
        // URL and username are required. If either property is missing, requireNonNull throws
        // NullPointerException with the property name as its message, and the bean fails to
        // create. The password defaults to empty.
        ds.setJdbcUrl(Objects.requireNonNull(env.getProperty("spring.datasource.url"), "spring.datasource.url"));
        ds.setUsername(Objects.requireNonNull(env.getProperty("spring.datasource.username"), "spring.datasource.username"));
        ds.setPassword(env.getProperty("spring.datasource.password", ""));
        String driver = env.getProperty("spring.datasource.driver-class-name");
        // A blank or absent driver class leaves the driver unset on the pool.
        if (driver != null && !driver.isBlank()) {
            ds.setDriverClassName(driver);
        }
        applyTargetHikari(env, ds);
        return ds;
    }

    /**
     * Each setting falls back to a default when its property is absent: pool size 8, minimum idle
     * 2, max lifetime 25 minutes (1,500,000 ms), idle timeout 10 minutes (600,000 ms), connection
     * timeout 20,000 ms and validation timeout 5,000 ms.
     */
    static void applyTargetHikari(Environment env, HikariDataSource ds) {
        ds.setMaximumPoolSize(env.getProperty("spring.datasource.hikari.maximum-pool-size", Integer.class, 8));
        ds.setMinimumIdle(env.getProperty("spring.datasource.hikari.minimum-idle", Integer.class, 2));
        long maxLife = env.getProperty(
                "spring.datasource.hikari.max-lifetime",
                Long.class,
                TimeUnit.MINUTES.toMillis(25));
        ds.setMaxLifetime(maxLife);
        long idle = env.getProperty(
                "spring.datasource.hikari.idle-timeout",
                Long.class,
                TimeUnit.MINUTES.toMillis(10));
        ds.setIdleTimeout(idle);
        long connTimeout = env.getProperty(
                "spring.datasource.hikari.connection-timeout",
                Long.class,
                20000L);
        ds.setConnectionTimeout(connTimeout);
        long validation = env.getProperty(
                "spring.datasource.hikari.validation-timeout",
                Long.class,
                5000L);
        ds.setValidationTimeout(validation);
    }
}
