package com.pelralio.suite.store.models;

import com.pelralio.suite.store.models.enums.EquipementType;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One line of a restocking / destocking request (not stored): the equipement, or the data to
 * create it when equipementId is empty, with quantities and prices for the supply report.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class HistoriqueApprovDetails {

    private String equipementId;
    private String nomProduit;
    private String categorie;
    private String unite;
    private EquipementType equipementType;
    /**
     * Spelled fournisseurId here but fourniseurId on the entities, so copying by property name
     * leaves it out.
     */
    private String fournisseurId;
    private String numeroDeLot;
    private OffsetDateTime perimeAt;
    /** Quantity added; negative for a withdrawal. */
    private Double quantityAjouter;
    /** Stock before the movement. */
    private Double quantityPrecedente;
    private Double prixAchat;
    /** Sale price TTC. */
    private Double prixVente;
}
