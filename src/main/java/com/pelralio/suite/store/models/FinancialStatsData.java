/*
 * Holds one row per structure and day of precomputed financial and stock figures, read by the key
 * (structure_id, stat_date) that the table index covers. Almost every figure is a nullable Double
 * or Integer with no default, so an unset figure stays null rather than 0. It does not implement
 * Syncable and has no suite_data_version column. The callbacks assign the id and the timestamps
 * and refresh updateAt on each save outside an import.
 */
package com.pelralio.suite.store.models;

import com.pelralio.suite.store.support.MigrationImportContext;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Stored financial figures of one structure for one day (stat_date), computed over
 * [start_date, end_date]; filled at start by InitStatsDataMigration and kept up to date by
 * FinancialStatsDataToSaveService. Stock figures count the products created that day.
 */
@Entity
@Table(name = "financial_stats_data", indexes = {
        @Index(name = "idx_financial_stats_data_structure_date", columnList = "structure_id, stat_date")
})
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class FinancialStatsData {

    @Id
    private String id;

    // NOT NULL and not defaulted by onCreate, so the caller must set it, as well as statDate,
    // startDate and endDate, before saving.
    @Column(name = "structure_id", nullable = false)
    private String structureId;

    @Column(name = "api_objet_id")
    private String apiObjetId;

    // Local calendar day with no offset, whereas startDate and endDate carry offsets and bound the
    // period actually computed.
    @Column(name = "stat_date", nullable = false)
    private LocalDate statDate;

    @Column(name = "start_date", nullable = false)
    private OffsetDateTime startDate;

    @Column(name = "end_date", nullable = false)
    private OffsetDateTime endDate;

    @Column(name = "stock_amount")
    private Double stockAmount;

    @Column(name = "stock_merchandise_amount")
    private Double stockMerchandiseAmount;

    @Column(name = "total_margin")
    private Double totalMargin;

    @Column(name = "qte_articles")
    private Double qteArticles;

    // The four stock counters are whole-number Integers, unlike the amounts, which are Doubles.
    @Column(name = "nbr_designation")
    private Integer nbrDesignation;

    @Column(name = "stock_normal")
    private Integer stockNormal;

    @Column(name = "alert_stock")
    private Integer alertStock;

    @Column(name = "rupture_stock")
    private Integer ruptureStock;

    @Column(name = "total_transactions")
    private Double totalTransactions;

    @Column(name = "recette_total")
    private Double recetteTotal;

    @Column(name = "en_caisse")
    private Double enCaisse;

    @Column(name = "chiffre_daffaire")
    private Double chiffreDaffaire;

    @Column(name = "taxe_a_deduire_recette")
    private Double taxeADeduireRecette;

    @Column(name = "total_vente")
    private Double totalVente;

    @Column(name = "reglement")
    private Double reglement;

    @Column(name = "depenses")
    private Double depenses;

    @Column(name = "fond_de_caisse")
    private Double fondDeCaisse;

    @Column(name = "remise_total")
    private Double remiseTotal;

    @Column(name = "impaye_total")
    private Double impayeTotal;

    @Column(name = "marge_theorique")
    private Double margeTheorique;

    @Column(name = "marge_observe")
    private Double margeObserve;

    @Column(name = "offert")
    private Double offert;

    @Column(name = "degustation")
    private Double degustation;

    @Column(name = "modif_prix")
    private Double modifPrix;

    @Column(name = "total_vente_produit_sortie")
    private Double totalVenteProduitSortie;

    @Column(name = "total_versement")
    private Double totalVersement;

    @Column(name = "total_achat_produit_sortie")
    private Double totalAchatProduitSortie;

    @Column(name = "total_recouvrement")
    private Double totalRecouvrement;

    /** Amount per payment type, as a JSON object. */
    @Column(name = "payement_type_stats", columnDefinition = "TEXT")
    private String payementTypeStats;

    @Column(name = "create_at", nullable = false)
    private OffsetDateTime createAt;

    /** Time of the last computation: a day is final once computed after its end. */
    @Column(name = "update_at", nullable = false)
    private OffsetDateTime updateAt;

    @Column(name = "delete_at")
    private OffsetDateTime deleteAt;

    @PrePersist
    protected void onCreate() {
        if (id == null || id.isEmpty()) id = UUID.randomUUID().toString();
        // During an import, the carried timestamps are kept only when both are present. If either
        // is missing, both are replaced. For example, an imported row with createAt set and
        // updateAt null gets both reset to now.
        if (!MigrationImportContext.isActive() || createAt == null || updateAt == null) {
            // Two separate now() calls, so createAt and updateAt can differ by a tiny amount on
            // insert.
            createAt = OffsetDateTime.now();
            updateAt = OffsetDateTime.now();
        }
        // Only apiObjetId is defaulted, to an empty string; the figures keep whatever null values
        // they were given.
        if (apiObjetId == null) apiObjetId = "";
    }

    // Because each save outside an import moves updateAt forward, re-saving a day after its end
    // changes the value that marks it as final.
    @PreUpdate
    protected void onUpdate() { if (!MigrationImportContext.isActive()) updateAt = OffsetDateTime.now(); }
}
