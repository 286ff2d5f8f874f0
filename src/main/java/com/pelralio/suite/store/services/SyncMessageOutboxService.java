package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.SendPdfStatsRequest;

import java.time.OffsetDateTime;

/**
 * Mise en file des messages sortants (email PDF, WhatsApp) et traitement des messages en attente.
 */
public interface SyncMessageOutboxService {

	/** Email avec PDF stats. */
	void enqueueEmailPdf(SendPdfStatsRequest request);

	/** Résumé par WhatsApp sur période. */
	void enqueueWhatsAppSummary(String targetPhone, String structureId, OffsetDateTime debut, OffsetDateTime finFacture);

	/** Alerte péremption par WhatsApp pour une structure. */
	void enqueueWhatsAppPeremption(String targetPhone, String structureId);

	/** Envoie les messages en attente. */
	void processPendingMessages();
}
