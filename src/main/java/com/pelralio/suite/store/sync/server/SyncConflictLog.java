/*
 * JPA mapping of rows in sync_conflict_log, the table ServerSyncMigration creates; Lombok supplies
 * the accessors and the no-argument constructor JPA needs.
 */
package com.pelralio.suite.store.sync.server;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "sync_conflict_log")
public class SyncConflictLog {

    /**
     * IDENTITY leaves the value to the BIGSERIAL default, so it stays null until the row is
     * inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "structure_id", nullable = false)
    private UUID structureId;

    @Column(name = "device_id")
    private UUID deviceId;

    @Column(name = "table_name")
    private String tableName;

    @Column(name = "row_id")
    private String rowId;

    @Column(name = "error_code")
    private String errorCode;

    /**
     * Set this before persisting: the insert writes the field as given, so the table's NOW()
     * default does not fill it in.
     */
    @Column(name = "created_at", nullable = false)
    private OffsetDateTime createdAt;
}
