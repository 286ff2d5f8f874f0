/*
 * Maps one stock movement of an equipement to mouvement_stock: quantity, lot, reason, movement
 * type, prices and margin, with optional links to a client, an employee and a supply lot. The
 * client object is transient and never persisted; only client_id is stored. On insert, the
 * callbacks keep a caller-supplied createAt and default the text and numeric fields. Unlike most
 * entities here, updateAt is kept during an import only when it is already set.
 */
package com.pelralio.suite.store.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.models.enums.MouvementStockRaisonType;
import com.pelralio.suite.store.models.enums.MouvementStockType;
import com.pelralio.suite.store.support.MigrationImportContext;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One stock movement of an equipement; the equipement's qte_restante is the sum of its live
 * movements (AJOUT and REBON add, RETRAIT subtracts).
 */
@Entity
@Table(name = "mouvement_stock")
@Getter @Setter
@NoArgsConstructor @AllArgsConstructor
@JsonIgnoreProperties({ "hibernateLazyInitializer", "handler" })
@ToString
public class MouvementStock implements Syncable<String> {

    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "structure_id")
    private String structureId;

    // Not defaulted; the equipement's remaining quantity is derived from the live rows that carry
    // its id here.
    @Column(name = "equipement_id")
    private String equipementId;

    @Column(name = "employer_id")
    private String employerId;

    @Column(name = "client_id")
    private String clientId;

    @Column(name = "category_id")
    private String categoryId;

    /** Supply lot (historique_approv) the quantity was taken from, when known. */
    @Column(name = "historique_approv_id")
    private String historiqueApprovId;

    // Defaults to 0.0 on insert, and such a row changes no stock total.
    @Column(name = "quantite")
    private Double quantite;

    @Column(name = "numero_de_lot")
    private String numeroDeLot;

    @Column(name = "reference")
    private String reference;

    @Column(name = "motif", columnDefinition = "TEXT")
    private String motif;

    // The three enums are stored by constant name and not defaulted, so any of them can be null if
    // the caller omits it.
    @Enumerated(EnumType.STRING)
    @Column(name = "mouvement_raison_type")
    private MouvementStockRaisonType mouvementRaisonType;

    @Enumerated(EnumType.STRING)
    @Column(name = "mouvement_type")
    private MouvementStockType mouvementType;

    @Enumerated(EnumType.STRING)
    @Column(name = "equipement_type")
    private EquipementType equipementType;

    @Column(name = "prix_achat")
    private Double prixAchat;

    @Column(name = "prix_vente")
    private Double prixVente;

    // Stored with the movement, so later price changes on the equipement do not alter past
    // margins.
    @Column(name = "marge_produit")
    private Double margeProduit;

    /** Filled by the journal listing from client_id. */
    @Transient
    private Client client;

    // ---------- Synchronisation ----------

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
        // An empty string also triggers a new UUID.
        if (id == null || id.isEmpty()) id = UUID.randomUUID().toString();
        // Callers set createAt themselves (backdated sales keep their date); only fill it if absent.
        if (createAt == null) createAt = OffsetDateTime.now();
        // Outside an import, updateAt is always reset to now. During an import, it is only filled
        // when missing. For example, an imported row with updateAt set keeps it, while one with
        // null gets now.
        if (updateAt == null || !MigrationImportContext.isActive()) updateAt = OffsetDateTime.now();
        if (apiObjetId == null) apiObjetId = "";
        if (structureId == null) structureId = "";
        // Text fields default to "" and amounts to 0.0, so rows inserted through this entity hold
        // no NULLs in these columns.
        if (numeroDeLot == null) numeroDeLot = "";
        if (reference == null) reference = "";
        if (motif == null) motif = "";
        if (quantite == null) quantite = 0.0;
        if (prixAchat == null) prixAchat = 0.0;
        if (prixVente == null) prixVente = 0.0;
        if (margeProduit == null) margeProduit = 0.0;
    }

    // Imported updates keep the carried updateAt; all others stamp the current time.
    @PreUpdate
    protected void onUpdate() { if (!MigrationImportContext.isActive()) updateAt = OffsetDateTime.now(); }
}
