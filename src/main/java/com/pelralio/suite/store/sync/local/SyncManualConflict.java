package com.pelralio.suite.store.sync.local;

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
 * Ligne locale refusée lors du push (conflit renvoyé par le serveur ou problème local comme un
 * payload trop volumineux), à afficher puis marquer résolue depuis l'UI.
 */
@Getter
@Setter
@Entity
@Table(name = "sync_manual_conflict")
@NoArgsConstructor
@AllArgsConstructor
public class SyncManualConflict {

    @Id
    @Column(name = "id", nullable = false)
    private UUID id;

    @Column(name = "structure_id", nullable = false)
    private UUID structureId;

    @Column(name = "device_id")
    private UUID deviceId;

    @Column(name = "table_name")
    private String tableName;

    /**
     * Text, so ids of any column type fit in one table.
     */
    @Column(name = "row_id")
    private String rowId;

    /** Raison du serveur (DATA_INTEGRITY_VIOLATION, ERROR...) ou code local (PAYLOAD_TOO_LARGE_BASE64). */
    @Column(name = "error_code")
    private String errorCode;

    @Column(name = "error_message", columnDefinition = "TEXT")
    private String errorMessage;

    /** Ligne côté serveur au moment du conflit, en JSON, quand le serveur l'a renvoyée. */
    @Column(name = "server_row", columnDefinition = "TEXT")
    private String serverRow;

    /**
     * Primitive boolean, so a new conflict starts unresolved.
     */
    @Column(name = "resolved", nullable = false)
    private boolean resolved;

    @Column(name = "created_at", nullable = false)
    private OffsetDateTime createdAt;

    @Column(name = "resolved_at")
    private OffsetDateTime resolvedAt;

    /**
     * Fills only absent values. SyncManualConflictService.save still overwrites createdAt on every
     * occurrence, so it reflects the latest one.
     */
    @PrePersist
    protected void onCreate() {
        if (id == null) {
            id = UUID.randomUUID();
        }
        if (createdAt == null) {
            createdAt = OffsetDateTime.now();
        }
    }
}
