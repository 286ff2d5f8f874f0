/*
 * Reasons for a stock movement, each paired with a readable label returned by getDisplayName.
 */
package com.pelralio.suite.store.models.enums;

/**
 * Constant names are lower camelCase, so valueOf needs that exact form, such as "retourProduit",
 * while its label is "Retour produit".
 */
public enum MouvementStockRaisonType {
    approvisionnement("Approvisionnement"),
    ajout("Ajout"),
    retrait("Retrait"),
    vente("Vente"),
    destockage("Destockage"),
    avarie("Avarie"),
    restockage("Restockage"),
    transfert("Transfert"),
    retourProduit("Retour produit"),
    peremption("Peremption"),
    creationProduit("Creation produit"),
    deleteFacture("Re-stockage apres suppression de la facture"),
    resume("Resume des mouvement");

    private final String displayName;

    MouvementStockRaisonType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
