/*
 * Persists a link from a source structure to a destination structure as a syncable row. Before the
 * first insert, onCreate fills a missing id with a random UUID, falls back to the source structure
 * for the owning structureId, and stamps both timestamps. onUpdate restamps updateAt on each
 * update. Both skip the timestamps while MigrationImportContext reports an active import, so
 * imported rows keep the dates they arrive with.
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
 * Liaison d'une structure source vers une structure destination (transferts de produits).
 * structure_id, NOT NULL depuis UniqueIndexMigration, vaut la structure source.
 */
@Entity
@Table(name = "structure_associer")
@Getter @Setter
@NoArgsConstructor @AllArgsConstructor
@JsonIgnoreProperties({ "hibernateLazyInitializer", "handler" })
public class StructureAssocier implements Syncable<String> {

    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    // This column must end up non-null. When it is left blank, onCreate copies structureSourceId
    // into it, so a new link needs at least one of the two set.
    @Column(name = "structure_id", nullable = false)
    private String structureId;

    @Column(name = "structure_source_id")
    private String structureSourceId;

    @Column(name = "structure_destination_id")
    private String structureDestinationId;

    /** Utilisateur qui a créé la liaison. */
    @Column(name = "user_id")
    private String userId;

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
        if (structureId == null || structureId.isBlank()) structureId = structureSourceId;
        // While an import is active, the two NOT NULL timestamps are not set here, so the importer
        // must supply them.
        if (!MigrationImportContext.isActive()) {
            createAt = OffsetDateTime.now();
            updateAt = OffsetDateTime.now();
        }
    }

    @PreUpdate
    protected void onUpdate() { if (!MigrationImportContext.isActive()) updateAt = OffsetDateTime.now(); }
}
