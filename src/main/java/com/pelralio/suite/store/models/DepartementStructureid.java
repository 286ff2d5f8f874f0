/*
 * JPA entity for the departement_structureid table. It links a user to a departement of a
 * structure and keeps both names next to their ids. It does not implement Syncable and has no
 * suite_data_version column. The persist callback fills the id and any missing timestamp. The
 * update callback refreshes updateAt outside imports.
 */
package com.pelralio.suite.store.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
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
 * Département d'une structure autorisé à un utilisateur (filtre les produits visibles).
 * Index uniques partiels sur (departement_name, structure_id) et (departement_id, structure_id,
 * user_id) posés par UniqueIndexMigration.
 */
@Entity
@Table(name = "departement_structureid")
@Getter @Setter
@NoArgsConstructor @AllArgsConstructor
@JsonIgnoreProperties({ "hibernateLazyInitializer", "handler" })
public class DepartementStructureid {

    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "user_id")
    private String userId;

    @Column(name = "structure_id")
    private String structureId;

    // Name copies stored next to the ids. Nothing in this class refreshes them from the named
    // rows.
    @Column(name = "structure_name")
    private String structureName;

    @Column(name = "departement_id")
    private String departementId;

    @Column(name = "departement_name")
    private String departementName;

    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    @PrePersist
    protected void onCreate() {
        if (id == null || id.isEmpty()) id = UUID.randomUUID().toString();
        // Unlike the update callback, this step ignores MigrationImportContext. Supplied
        // timestamps are always kept, and only null ones take this single shared instant. A new
        // row given neither value gets createAt equal to updateAt.
        OffsetDateTime now = OffsetDateTime.now();
        if (createAt == null) createAt = now;
        if (updateAt == null) updateAt = now;
    }

    // While an import is active, update stamping is skipped and the carried updateAt is kept.
    @PreUpdate
    protected void onUpdate() { if (!MigrationImportContext.isActive()) updateAt = OffsetDateTime.now(); }
}
