package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.services.InternetConnectivityService;
import com.pelralio.suite.store.services.SyncMessageOutboxService;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Envoie périodiquement les messages de sync_message_outbox en attente, là où ils sont mis en file
 * (serveur : rapports PDF de StatsDatasController; mode local : aussi les résumés WhatsApp de
 * RapportVenteServiceImpl), seulement quand la machine joint l'extérieur
 * (app.outbox.connectivity-check-url); SyncMessageOutboxService les marque envoyés.
 */
@Slf4j
@Component
public class SyncMessageOutboxScheduler {

    /** Intervalle en millisecondes entre deux passages (60 secondes). */
    private static final long DELAY_MS = 60_000L;

    private final InternetConnectivityService internetConnectivityService;
    private final ObjectProvider<SyncMessageOutboxService> syncMessageOutboxService;

    public SyncMessageOutboxScheduler(InternetConnectivityService internetConnectivityService,
                                      ObjectProvider<SyncMessageOutboxService> syncMessageOutboxService) {
        this.internetConnectivityService = internetConnectivityService;
        this.syncMessageOutboxService = syncMessageOutboxService;
    }

    @Scheduled(fixedDelay = DELAY_MS, initialDelay = 20_000L)
    public void sendPendingMessages() {
        SyncMessageOutboxService outbox = syncMessageOutboxService.getIfAvailable();
        if (outbox == null) {
            return;
        }
        if (!internetConnectivityService.isInternetReachable()) {
            log.debug("Outbox: hors ligne, envoi reporté");
            return;
        }
        try {
            outbox.processPendingMessages();
        } catch (Exception e) {
            log.error("Outbox: erreur lors de l'envoi des messages en attente", e);
        }
    }
}
