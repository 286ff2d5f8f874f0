/*
 * Records one WhatsApp message sent to a client, with a free-text type and label. On insert it
 * sets the id and, outside an import, stamps both timestamps from the clock. It also defaults
 * apiObjetId and suiteDataVersion.
 */
package com.pelralio.suite.store.models;

import com.pelralio.suite.store.support.MigrationImportContext;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Trace d'un message WhatsApp envoyé à un client pour une tâche (rappel, confirmation, report...).
 */
@Entity
@Table(name = "reminder_notification")
@Getter @Setter
@NoArgsConstructor @AllArgsConstructor
public class ReminderNotification implements Syncable<String> {

    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "structure_id")
    private String structureId;

    @Column(name = "client_id")
    private String clientId;

    /**
     * type is a plain string, not an enum, so any value is accepted.
     */
    @Column(name = "type")
    private String type;

    @Column(name = "label")
    private String label;

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    @PrePersist
    protected void onCreate() {
        if (id == null || id.isEmpty()) id = UUID.randomUUID().toString();
        // Outside an import, caller-set stamps are overwritten; during one they are kept as given.
        if (!MigrationImportContext.isActive()) {
            createAt = OffsetDateTime.now();
            updateAt = OffsetDateTime.now();
        }
        if (apiObjetId == null) apiObjetId = "";
        // Unlike the other synced models here, suiteDataVersion starts at 0; structureId and
        // clientId get no default and stay null if unset.
        if (suiteDataVersion == null) suiteDataVersion = 0;
    }

    @PreUpdate
    protected void onUpdate() { if (!MigrationImportContext.isActive()) updateAt = OffsetDateTime.now(); }
}
