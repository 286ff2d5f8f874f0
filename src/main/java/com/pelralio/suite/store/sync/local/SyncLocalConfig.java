package com.pelralio.suite.store.sync.local;

import java.util.concurrent.Executor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.core.task.SimpleAsyncTaskExecutor;

/**
 * Exécuteur dédié à la synchronisation déclenchée depuis l'UI (POST /api/sync/local/run).
 * Évite de bloquer le thread de la requête.
 */
@Configuration
@Profile("local")
public class SyncLocalConfig {

    @Bean(name = "syncLocalExecutor")
    public Executor syncLocalExecutor() {
        // Starts a new thread for every task with no pool and no default limit, so concurrent
        // requests run syncs in parallel.
        return new SimpleAsyncTaskExecutor("sync-local-");
    }
}
