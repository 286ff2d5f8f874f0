/*
 * Maps one chart-of-accounts account owned by a structure, with its category stored as the enum
 * constant's name. Before the first insert, onCreate keeps a supplied id or generates a UUID,
 * stamps both timestamps unless a migration import is active, and sets a missing suiteDataVersion
 * to 0. Updates restamp updateAt under the same condition.
 */
package com.pelralio.suite.store.models.compta;

import com.pelralio.suite.store.models.Syncable;
import com.pelralio.suite.store.models.enums.ComptaCategorieCompte;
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
 * Compte du plan comptable d'une structure; sa catégorie sert à déduire le journal des écritures.
 */
@Entity
@Table(name = "compta_compte_plan")
@Getter @Setter
@NoArgsConstructor @AllArgsConstructor
public class ComptaComptePlan implements Syncable<String> {

    @Id
    private String id;

    @Column(name = "structure_id", nullable = false)
    private String structureId;

    /**
     * The mapping allows a null category. Renaming a ComptaCategorieCompte constant would stop
     * rows holding the old name from loading.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "categorie_compte")
    private ComptaCategorieCompte categorieCompte;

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
        // This runs even during an import, so every inserted account leaves with a version.
        if (suiteDataVersion == null) suiteDataVersion = 0;
    }

    @PreUpdate
    protected void onUpdate() { if (!MigrationImportContext.isActive()) updateAt = OffsetDateTime.now(); }
}
