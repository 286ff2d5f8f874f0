package com.pelralio.suite.store.models;

import com.pelralio.suite.store.models.enums.EquipementType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Sales figures of one product over a period (not stored), read from facture_equipement.
 * Property names map to the snake_case keys of the stats JSON (prix_u_reel, nbr_vente...).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ProduitStats {

    private String equipementId;
    private String factureId;
    private String factureRef;
    private String referenceProduit;
    private String nom;
    private String categorie;
    private String fourniseur;
    private EquipementType equipementType;

    /**
     * Counts and amounts are boxed. Any figure the stats query does not fill stays null rather
     * than zero, so totals built from them must allow for null.
     */
    private Integer nbrVente;
    private Double nbreArticleVendu;
    private Double quantite;
    private Double prixTotal;
    private Double prixTotalHt;
    private Double margeTotal;
    private Double prixUReel;
    private Double prixUTheorique;
    private Double nbrOffert;
    private Double nbrDegustation;
}
