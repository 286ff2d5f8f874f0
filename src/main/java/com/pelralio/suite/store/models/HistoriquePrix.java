/*
 * Maps one price change of an equipement to historique_prix, holding the new purchase and sale
 * prices next to the previous ones and the employee who made the change. Instances can be made
 * through Lombok's builder or constructors. The builder sets no field initializers, so unset
 * fields arrive as null, and onCreate replaces them with defaults on insert. Timestamps follow the
 * same import rule as the other synced entities.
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
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Price change of an equipement: new purchase / sale prices, the previous ones, and who made it.
 */
@Entity
@Table(name = "historique_prix")
@Getter @Setter
@NoArgsConstructor @AllArgsConstructor
@Builder
@JsonIgnoreProperties({ "hibernateLazyInitializer", "handler" })
@ToString
public class HistoriquePrix implements Syncable<String> {

    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "structure_id")
    private String structureId;

    // Not defaulted, so a record built without it is saved with a null equipement id.
    @Column(name = "equipement_id")
    private String equipementId;

    // Keeps the name as it was at the time of the change, independent of later renames of the
    // equipement.
    @Column(name = "equipement_name")
    private String equipementName;

    @Column(name = "employer_id")
    private String employerId;

    @Column(name = "prix_achat")
    private Double prixAchat;

    /** Sale price TTC. */
    @Column(name = "prix_vente")
    private Double prixVente;

    // Both previous prices default to 0.0. For example,
    // HistoriquePrix.builder().prixVente(1500.0).build() saved as is records a change from 0.0 to
    // 1500.0.
    @Column(name = "prix_achat_precedent")
    private Double prixAchatPrecedent;

    @Column(name = "prix_vente_precedent")
    private Double prixVentePrecedent;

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
        // During an import, both carried timestamps must be present to be kept; otherwise both are
        // set to one current instant.
        if (!MigrationImportContext.isActive() || createAt == null || updateAt == null) {
            createAt = OffsetDateTime.now();
            updateAt = createAt;
        }
        if (apiObjetId == null) apiObjetId = "";
        if (structureId == null) structureId = "";
        // Missing employee and name become empty strings, not NULL.
        if (employerId == null) employerId = "";
        if (equipementName == null) equipementName = "";
        if (prixAchat == null) prixAchat = 0.0;
        if (prixVente == null) prixVente = 0.0;
        if (prixAchatPrecedent == null) prixAchatPrecedent = 0.0;
        if (prixVentePrecedent == null) prixVentePrecedent = 0.0;
    }

    @PreUpdate
    protected void onUpdate() { if (!MigrationImportContext.isActive()) updateAt = OffsetDateTime.now(); }
}
