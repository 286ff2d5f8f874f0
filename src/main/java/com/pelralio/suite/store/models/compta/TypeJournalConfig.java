/*
 * Maps a journal configured by a structure, whose category is one of the ComptaTypeJournal
 * constants, stored by name. Before the first insert, onCreate keeps or generates the id and
 * stamps the timestamps unless a migration import is active. It also defaults apiObjetId to empty,
 * actif to true and the version to 0. Updates restamp updateAt under the same condition.
 */
package com.pelralio.suite.store.models.compta;

import com.pelralio.suite.store.models.Syncable;
import com.pelralio.suite.store.support.MigrationImportContext;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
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
 * Journal comptable configuré par une structure : un nom, une catégorie et un état actif.
 */
@Entity
@Table(name = "compta_type_journal_config")
@Getter @Setter
@NoArgsConstructor @AllArgsConstructor
public class TypeJournalConfig implements Syncable<String> {

    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "structure_id", nullable = false)
    private String structureId;

    /**
     * The name is required and limited to 100 characters; nothing here trims or checks it before
     * the insert.
     */
    @Column(name = "nom", nullable = false, length = 100)
    private String nom;

    @Enumerated(EnumType.STRING)
    @Column(name = "categorie", nullable = false)
    private ComptaTypeJournal categorie;

    @Column(name = "actif")
    private Boolean actif;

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
        if (!MigrationImportContext.isActive()) {
            createAt = OffsetDateTime.now();
            updateAt = OffsetDateTime.now();
        }
        if (apiObjetId == null) apiObjetId = "";
        // A journal saved without an explicit state is active, so false must be set on purpose to
        // disable it.
        if (actif == null) actif = true;
        if (suiteDataVersion == null) suiteDataVersion = 0;
    }

    @PreUpdate
    protected void onUpdate() { if (!MigrationImportContext.isActive()) updateAt = OffsetDateTime.now(); }
}
