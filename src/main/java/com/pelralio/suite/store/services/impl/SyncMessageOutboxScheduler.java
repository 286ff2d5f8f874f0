package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.repositories.SyncMessageOutboxRepository;
import com.pelralio.suite.store.services.InternetConnectivityService;
import com.pelralio.suite.store.services.SyncMessageOutboxService;

import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Envoie périodiquement les messages de sync_message_outbox en attente, là où ils sont mis en file
 * (serveur : rapports PDF de StatsDatasController; mode local : aussi les résumés WhatsApp de
 * RapportVenteServiceImpl), seulement s'il y en a et quand la machine joint l'extérieur
 * (app.outbox.connectivity-check-url); SyncMessageOutboxService les marque envoyés.
 */
@Slf4j
@Component
public class SyncMessageOutboxScheduler {

    /** Intervalle en millisecondes entre deux passages (60 secondes). */
    private static final long DELAY_MS = 60_000L;

    private final InternetConnectivityService internetConnectivityService;
    private final SyncMessageOutboxService syncMessageOutboxService;
    private final SyncMessageOutboxRepository outboxRepository;

    public SyncMessageOutboxScheduler(InternetConnectivityService internetConnectivityService,
                                      SyncMessageOutboxService syncMessageOutboxService,
                                      SyncMessageOutboxRepository outboxRepository) {
        this.internetConnectivityService = internetConnectivityService;
        this.syncMessageOutboxService = syncMessageOutboxService;
        this.outboxRepository = outboxRepository;
    }

    /**
     * fixedDelay counts from the end of the previous run, so runs never overlap; the first run
     * starts 20 seconds after startup.
     */
    @Scheduled(fixedDelay = DELAY_MS, initialDelay = 20_000L)
    public void sendPendingMessages() {
        // Without PENDING rows a run does nothing (not even the VIEUX marking): no probe either.
        if (!outboxRepository.existsByStatus(SyncMessageOutboxServiceImpl.STATUS_PENDING)) {
            return;
        }
        // Offline, messages stay PENDING and the next run tries again.
        if (!internetConnectivityService.isInternetReachable()) {
            log.debug("Outbox: hors ligne, envoi reporté");
            return;
        }
        // Any failure is only logged; rows left PENDING are retried on the next run.
        try {
            syncMessageOutboxService.processPendingMessages();
        } catch (Exception e) {
            log.error("Outbox: erreur lors de l'envoi des messages en attente", e);
        }
    }
}
