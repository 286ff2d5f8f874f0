/*
 * Carries a structure's financial dashboard as one value object, built through Lombok's builder or
 * setters. It computes nothing: each figure is filled in by whoever builds it, and any field left
 * unset stays null. The fields fall into stock, sales and cash, expiry, sparkline and change
 * figures, plus detail lists of entities such as factures, transactions and product statistics.
 */
package com.pelralio.suite.store.models.dto;

import com.pelralio.suite.store.models.BonPayment;
import com.pelralio.suite.store.models.Depense;
import com.pelralio.suite.store.models.Facture;
import com.pelralio.suite.store.models.FactureEquipement;
import com.pelralio.suite.store.models.FondCaisse;
import com.pelralio.suite.store.models.ProduitStats;
import com.pelralio.suite.store.models.RapportVente;
import com.pelralio.suite.store.models.Transaction;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Financial dashboard of a structure over a period: totals, stock and expiry figures, top
 * products, sparklines (0..100 per period), changes against the previous period and detail lists.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FinancialStatsDatas {

    // Stock
    private Double stockAmount;
    private Double stockMerchandiseAmount;
    private Double totalMargin;
    private Double qteArticles;
    private Integer nbrDesignation;
    private Integer stockNormal;
    private Integer alertStock;
    private Integer ruptureStock;

    // Ventes et caisse
    private Double totalTransactions;
    private Double recetteTotal;
    private Double enCaisse;
    private Double chiffreDaffaire;
    private Double taxeADeduireRecette;
    private Double totalVente;
    private Double reglement;
    private Double depenses;
    private Double fondDeCaisse;
    private Double remiseTotal;
    private Double impayeTotal;
    private Double margeTheorique;
    private Double margeObserve;
    private Double offert;
    private Double degustation;
    private Double modifPrix;
    private Double totalVenteProduitSortie;
    private Double totalVersement;
    private Double totalAchatProduitSortie;
    private Double bonCommande;
    private Double totalRecouvrement;
    /**
     * The builder sets no default, so this map is null unless filled; readers should not assume an
     * empty map.
     */
    private Map<String, Double> payementTypeStats;

    // Péremption
    private Double dejaPerime;
    private Double encourDePermemtion;
    private Double encorBien;
    private Double totalPeremption;

    // Sparklines et évolutions
    private String periodType;
    private Integer expectedPoints;
    private List<Integer> sparklineStockData;
    private List<Integer> sparklineRecetteData;
    private List<Integer> sparklineDepenseData;
    private List<Integer> sparklineMargeData;
    private List<Integer> sparklineImpayeData;
    /**
     * Each change figure sits beside the sparkline of the same name. Nothing here links them, so
     * keeping them in step is up to the builder.
     */
    private Double changeStock;
    private Double changeRecette;
    private Double changeDepense;
    private Double changeMarge;
    private Double changeImpaye;

    // Listes
    private Boolean rapportFullMode;
    private Boolean asFourniseur;
    private List<RapportVente> derniersRapports;
    private List<ProduitStats> produitLePlusVenduList;
    private List<ProduitStats> produitLePlusRentableList;
    private List<ProduitStats> produitStatsList;
    private List<ProduitStats> produitRemiseStatsList;
    private List<ProduitStats> produitStatsListFourniseur;
    private List<ProduitStats> produitsModifList;
    /**
     * These are untyped rows of key/value pairs rather than entities, so their keys are an
     * agreement between whoever fills them and whoever reads them.
     */
    private List<Map<String, Object>> recouvrementList;
    private List<FactureEquipement> factureEquipementsList;
    private List<Facture> facturesList;
    private List<Facture> facturesOfferList;
    private List<Facture> facturesDegustationList;
    private List<Depense> depensesList;
    private List<FondCaisse> fondCaisseList;
    private List<Transaction> transactionList;
    private List<BonPayment> bonPaymentList;
}
