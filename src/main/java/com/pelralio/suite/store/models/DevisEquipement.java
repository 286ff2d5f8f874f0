/*
 * JPA entity for the devis_equipement table. Each row links one equipement to one quote by ids and
 * carries the selected quantity and prices. Values are written by callers. The persist callback
 * only fills the id, the timestamps and empty id defaults, and the update callback refreshes
 * updateAt. Both callbacks defer to MigrationImportContext.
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
 * Line of a quote: an equipement with its quantity and price.
 */
@Entity
@Table(name = "devis_equipement")
@Getter @Setter
@NoArgsConstructor @AllArgsConstructor
@JsonIgnoreProperties({ "hibernateLazyInitializer", "handler" })
public class DevisEquipement implements Syncable<String> {

    @Id
    private String id;

    @Column(name = "api_objet_id") private String apiObjetId;
    @Column(name = "structure_id") private String structureId;
    // Ids of the quote and of the equipement, kept as plain columns rather than JPA relations.
    @Column(name = "devis_id") private String devisId;
    @Column(name = "equipement_id") private String equipementId;
    // Quantity and both prices are nullable Doubles with no defaults on persist. Check them for
    // null before doing arithmetic.
    @Column(name = "qte_selectionne") private Double qteSelectionne;
    @Column(name = "prix") private Double prix;
    @Column(name = "costum_prix") private Double costumPrix;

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
        // Assigned a random UUID when it is null or empty.
        if (id == null || id.isEmpty()) id = UUID.randomUUID().toString();
        // An import keeps the timestamps it carries.
        if (!MigrationImportContext.isActive()) {
            createAt = OffsetDateTime.now();
            updateAt = OffsetDateTime.now();
        }
        // Nulls reach these lines only during an import. A missing createAt becomes now, and a
        // missing updateAt copies createAt.
        if (createAt == null) createAt = OffsetDateTime.now();
        if (updateAt == null) updateAt = createAt;
        if (apiObjetId == null) apiObjetId = "";
        if (structureId == null) structureId = "";
    }

    // While an import is active, update stamping is skipped.
    @PreUpdate
    protected void onUpdate() { if (!MigrationImportContext.isActive()) updateAt = OffsetDateTime.now(); }
}
