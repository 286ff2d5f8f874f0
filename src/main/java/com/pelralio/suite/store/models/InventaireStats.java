/*
 * Carries one row of an inventory report for an equipement. It is a plain Lombok @Data bean with
 * no persistence mapping, so every field is a nullable wrapper that the code building the report
 * must fill. equals and hashCode cover all fields.
 */
package com.pelralio.suite.store.models;

import com.pelralio.suite.store.models.enums.EquipementType;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Inventory line of one equipement over a period (not stored): quantities before, added, removed
 * and at the end, with their values at purchase and sale price.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class InventaireStats {

    private String equipementId;
    private EquipementType equipementType;
    private String nomProduits;
    private String reference;
    private String categorie;
    private String fournisseur;

    /**
     * Quantities are Doubles so fractional units survive, while nbrVente below counts sales as an
     * Integer.
     */
    private Double qtePrecedente;
    private Double qteAjoute;
    private Double qteEnleve;
    private Double qteActuelle;
    private Double nbreArticleVendu;
    private Integer nbrVente;

    /**
     * Each quantity has a value at purchase price (…Achat) and at sale price (…Vente).
     */
    private Double soldePrecedentAchat;
    private Double soldePrecedentVente;
    private Double soldeAjouteAchat;
    private Double soldeAjouteVente;
    private Double soldeRetireAchat;
    private Double soldeRetireVente;
    private Double soldeStockAchat;
    private Double soldeStockVente;
    private Double soldeVenduAchat;
    private Double soldeVenduVente;
    private Double prixTotalAchat;
    private Double prixTotalVente;
    private Double margeTotal;

    /**
     * Nothing here sets these timestamps; they are null unless copied in by whoever builds the
     * row.
     */
    private OffsetDateTime createAt;
    private OffsetDateTime updateAt;
    private OffsetDateTime deleteAt;
}
