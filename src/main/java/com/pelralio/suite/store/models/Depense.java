/*
 * JPA entity for one expense row in table "depense", with Lombok supplying accessors,
 * equals/hashCode and both constructors. Before the first insert, onCreate assigns an id, stamps
 * the timestamps and replaces null fields with empty or zero defaults. Before each later update,
 * onUpdate refreshes updateAt. Both callbacks check MigrationImportContext: while it is active,
 * imported timestamps are kept instead of overwritten.
 */
package com.pelralio.suite.store.models;

import com.pelralio.suite.store.models.enums.DemandeDepenseState;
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
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Représente une dépense avec toutes les informations associées.
 */
@Entity
@Table(name = "depense")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Depense implements Syncable<String> {

    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "structure_id")
    private String structureId;

    @Column(name = "commande_id")
    private String commandeId;

    @Column(name = "needed_by_account_id")
    private String neededByAccountId;

    @Column(name = "validate_by_account_id")
    private String validateByAccountId;

    @Column(name = "category_id")
    private String categoryId;

    @Column(name = "label")
    private String label;

    @Column(name = "commentaire", columnDefinition = "TEXT")
    private String commentaire;

    @Column(name = "url_motif")
    private String urlMotif;

    @Column(name = "category_depense_type")
    private String categoryDepenseType;

    /**
     * Starts as "" only through the no-arg constructor; the all-args constructor can still pass
     * null, which onCreate then replaces.
     */
    @Column(name = "url_media")
    private String urlMedia = "";

    /**
     * Stored as the constant's name, so renaming a DemandeDepenseState constant leaves existing
     * rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "depense_state")
    private DemandeDepenseState depenseState;

    @Column(name = "recurrence_period")
    private String recurrencePeriod;

    @Column(name = "already_duplicate")
    private Boolean alreadyDuplicate;

    @Column(name = "somme_depense")
    private Double sommeDepense;

    // ---------- Synchronisation ----------

    @Column(name = "suite_data_version")
    private Integer suiteDataVersion;

    /**
     * Declared non-null; onCreate guarantees a value before the insert reaches the database.
     */
    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    @PrePersist
    protected void onCreate() {
        // Générer un UUID si l'ID n'est pas fourni
        if (id == null || id.isEmpty()) {
            // A caller-supplied non-empty id is kept; only a null or empty id is replaced by a
            // random UUID.
            id = UUID.randomUUID().toString();
        }
        // Outside a migration, createAt is always reset to now, even if the caller set it; during
        // a migration, an imported value survives and is filled only when missing.
        if (!MigrationImportContext.isActive() || createAt == null) {
            createAt = OffsetDateTime.now();
        }
        if (!MigrationImportContext.isActive() || updateAt == null) {
            updateAt = OffsetDateTime.now();
        }
        // Null identifier fields become "", so these columns never receive null on insert.
        if (apiObjetId == null || apiObjetId.isEmpty()) {
            this.apiObjetId = "";
        }
        if (structureId == null || structureId.isEmpty()) {
            this.structureId = "";
        }
        if (commandeId == null || commandeId.isEmpty()) {
            this.commandeId = "";
        }
        if (neededByAccountId == null || neededByAccountId.isEmpty()) {
            this.neededByAccountId = "";
        }
        if (validateByAccountId == null || validateByAccountId.isEmpty()) {
            this.validateByAccountId = "";
        }
        if (categoryId == null || categoryId.isEmpty()) {
            this.categoryId = "";
        }
        // Only null is replaced here, so an explicit empty string stays as it is.
        if (label == null) {
            this.label = "";
        }
        if (commentaire == null) {
            this.commentaire = "";
        }
        if (urlMotif == null) {
            this.urlMotif = "";
        }
        if (urlMedia == null) {
            this.urlMedia = "";
        }
        if (categoryDepenseType == null) {
            this.categoryDepenseType = "";
        }
        if (recurrencePeriod == null) {
            this.recurrencePeriod = "";
        }
        // Example: a new Depense() persisted outside a migration gets alreadyDuplicate false,
        // sommeDepense 0.0, suiteDataVersion 0 and state EN_ATTENTTE, with createAt and updateAt
        // both set to now.
        if (alreadyDuplicate == null) {
            this.alreadyDuplicate = false;
        }
        if (sommeDepense == null) {
            this.sommeDepense = 0.0;
        }
        if (suiteDataVersion == null) {
            this.suiteDataVersion = 0;
        }
        if (depenseState == null) {
            this.depenseState = DemandeDepenseState.EN_ATTENTTE;
        }
    }

    @PreUpdate
    protected void onUpdate() {
        // During a migration, updates keep the imported updateAt instead of stamping the current
        // time.
        if (MigrationImportContext.isActive()) {
            return;
        }
        this.updateAt = OffsetDateTime.now();
    }
}
