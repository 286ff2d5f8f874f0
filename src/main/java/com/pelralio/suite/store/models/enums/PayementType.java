/*
 * Payment methods, each pairing a display key with a logo asset path, which is empty where there
 * is no logo. toString returns the display key, but fromJson parses the constant name.
 */
package com.pelralio.suite.store.models.enums;

public enum PayementType {
    ESPECE("payement_espece", "assets/cash_money.png"),
    MOBILE("payement_mobile", ""),
    ORANGE_MONEY("payement_orange_money", "assets/orange_money.png"),
    MTN_MONEY("payement_mtn_money", "assets/mtn_mobile_money.jpg"),
    BANQUE("payement_banque", "assets/viremant_bancaire.jpg"),
    BON_DE_PAIEMENT("payement_bon_de_paiement", ""),
    BON_DE_REMBOURSEMENT("payement_bon_de_remboursement", ""),
    PAWA_PAY("Pawa Pay", ""),
    AUTRE("payement_autre", "");

    private final String displayName;
    private final String logo;


    PayementType(String displayName, String logo) {
        this.displayName = displayName;
        this.logo = logo;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getLogo() {
        return logo;
    }

    @Override
    public String toString() {
        return displayName;
    }

    /**
     * Strips every quote and the surrounding blanks, then matches the exact, case-sensitive
     * constant name: "'MTN_MONEY'" gives MTN_MONEY, while null, empty, "mtn_money" or a display
     * key such as "payement_espece" all fall back to ESPECE.
     */
    public static PayementType fromJson(String json) {
        if (json == null || json.isEmpty()) return ESPECE;
        // Nettoie les quotes simples et doubles
        String cleaned = json.replaceAll("'", "").replaceAll("\"", "").trim();
        try {
            return PayementType.valueOf(cleaned);
        } catch (IllegalArgumentException e) {
            return ESPECE; // valeur par défaut si inconnu
        }
    }
}
