package com.pelralio.suite.store.models;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Message sortant (email PDF, WhatsApp) mis en file jusqu'à ce qu'une connexion permette l'envoi.
 * status et messageType sont des chaînes libres choisies par le service d'envoi.
 */
@Entity
@Table(name = "sync_message_outbox")
@Getter @Setter
@NoArgsConstructor @AllArgsConstructor
public class SyncMessageOutbox {

    /**
     * There is no id generator. The id comes from the caller or from onCreate.
     */
    @Id
    private UUID id;

    @Column(name = "structure_id")
    private String structureId;

    @Column(name = "rapport_vente_id")
    private String rapportVenteId;

    @Column(name = "message_type")
    private String messageType;

    @Column(name = "status")
    private String status;

    /** Contenu du message, en JSON. */
    @Column(name = "payload", columnDefinition = "TEXT")
    private String payload;

    @Column(name = "created_at", nullable = false)
    private OffsetDateTime createdAt;

    /**
     * Unlike the synced entities, this only fills missing values, so a createdAt set by the caller
     * is kept even outside imports.
     */
    @PrePersist
    protected void onCreate() {
        if (id == null) id = UUID.randomUUID();
        if (createdAt == null) createdAt = OffsetDateTime.now();
    }
}
