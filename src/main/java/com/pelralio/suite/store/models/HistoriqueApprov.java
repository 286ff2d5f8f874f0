/*
 * Maps a supply-history row to historique_approv: which equipement, employee and supplier, the
 * quantity moved, the previous quantity, prices, lot number and expiry. The session id column is
 * read-only here and is written through the owning report's mapping. rapportTitre is computed by a
 * SQL subquery when the row is loaded. The callbacks generate the id, set the timestamps and
 * default the text and numeric fields on insert, and refresh updateAt on updates outside an
 * import.
 */
package com.pelralio.suite.store.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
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
import lombok.ToString;

import org.hibernate.annotations.Formula;

/**
 * Supply lot of an equipement: quantity added (quantityModifier), prices, lot number and expiry
 * date. Sales withdraw from lots in FEFO order (mouvement_stock.historique_approv_id).
 */
@Entity
@Table(name = "historique_approv")
@Getter @Setter
@NoArgsConstructor @AllArgsConstructor
@JsonIgnoreProperties({ "hibernateLazyInitializer", "handler" })
@ToString
public class HistoriqueApprov implements Syncable<String> {

    @Id
    private String id;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    @Column(name = "structure_id")
    private String structureId;

    // Not defaulted, so it stays null if the caller omits it; sales and reports look lots up by
    // this column.
    @Column(name = "equipement_id")
    private String equipementId;

    @Column(name = "employer_id")
    private String employerId;

    // Defaulted to "" on insert, so a lot with no supplier holds an empty string rather than NULL.
    @Column(name = "fourniseur_id")
    private String fourniseurId;

    /**
     * Id of the rapport_approvisionnement holding this lot; written through
     * RapportApprovisionnement.listApprovisionnement.
     */
    @Column(name = "approvisionnement_session_id", insertable = false, updatable = false)
    private String approvisionnementSessionId;

    @Column(name = "motif", columnDefinition = "TEXT")
    private String motif;

    @Column(name = "numero_de_lot")
    private String numeroDeLot;

    @Column(name = "quantity_modifier")
    private Double quantityModifier;

    // Holds the stock level recorded before this movement; it defaults to 0.0 when not given.
    @Column(name = "quantite_precedente")
    private Double quantitePrecedente;

    @Column(name = "prix_achat")
    private Double prixAchat;

    @Column(name = "prix_vente")
    private Double prixVente;

    // Not defaulted, so a lot without an expiry date keeps null here.
    @Column(name = "perime_at")
    private OffsetDateTime perimeAt;

    /** Title of the report holding this row (read-only); it tells a supply lot from an outgoing report's row. */
    @JsonIgnore
    @Formula("(SELECT r.titre FROM rapport_approvisionnement r WHERE r.id = approvisionnement_session_id)")
    private String rapportTitre;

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
        if (id == null || id.isEmpty()) id = UUID.randomUUID().toString();
        // An import keeps its timestamps only when both are present; otherwise both become the
        // same current instant.
        if (!MigrationImportContext.isActive() || createAt == null || updateAt == null) {
            createAt = OffsetDateTime.now();
            updateAt = createAt;
        }
        if (apiObjetId == null) apiObjetId = "";
        if (structureId == null) structureId = "";
        if (fourniseurId == null) fourniseurId = "";
        if (motif == null) motif = "";
        if (numeroDeLot == null) numeroDeLot = "";
        // Missing quantities and prices become 0.0, so sums over lots never meet null values from
        // rows inserted through this entity.
        if (quantityModifier == null) quantityModifier = 0.0;
        if (quantitePrecedente == null) quantitePrecedente = 0.0;
        if (prixAchat == null) prixAchat = 0.0;
        if (prixVente == null) prixVente = 0.0;
    }

    // Updates made during an import leave updateAt as imported.
    @PreUpdate
    protected void onUpdate() { if (!MigrationImportContext.isActive()) updateAt = OffsetDateTime.now(); }
}
