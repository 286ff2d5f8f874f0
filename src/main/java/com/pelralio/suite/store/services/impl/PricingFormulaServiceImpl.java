/*
 * Converts between purchase price, margin and TVA percentages with an additive model: the sale
 * price TTC equals purchase × (1 + (margin + TVA)/100). The margin is found by solving that
 * equation backwards. Null inputs count as zero, and a purchase price of zero or below returns 0.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.services.PricingFormulaService;

import org.springframework.stereotype.Service;

/**
 * Additive formula (margin + TVA), the one the inventory statistics use in SQL.
 */
@Service
public class PricingFormulaServiceImpl implements PricingFormulaService {

    @Override
    public double computeSalePriceTtc(Double purchasePrice, Double marginPercent, Double tvaPercent) {
        double prixAchat = purchasePrice != null ? purchasePrice : 0.0;
        double marge = marginPercent != null ? marginPercent : 0.0;
        double tva = tvaPercent != null ? tvaPercent : 0.0;
        if (prixAchat <= 0) {
            return 0.0;
        }
        // Example: purchase 100 with margin 30 and TVA 18 gives 100 × 1.48 = 148.00, rounded to
        // cents.
        return round(prixAchat * (1 + (marge + tva) / 100.0), 2);
    }

    @Override
    public double computeMarginPercent(Double purchasePrice, Double salePriceTtc, Double tvaPercent) {
        double prixAchat = purchasePrice != null ? purchasePrice : 0.0;
        double prixVente = salePriceTtc != null ? salePriceTtc : 0.0;
        double tva = tvaPercent != null ? tvaPercent : 0.0;
        if (prixAchat <= 0 || prixVente <= 0) {
            return 0.0;
        }
        // Example: sale 148 over purchase 100 is 1.48; subtracting 1 gives 48 percent, and
        // subtracting TVA 18 leaves a margin of 30, kept to four decimals.
        return round((prixVente / prixAchat - 1) * 100.0 - tva, 4);
    }

    /**
     * The value is scaled, rounded to the nearest whole number and scaled back: 12.3456 at two
     * decimals becomes 1234.56, then 1235, then 12.35.
     */
    private static double round(double value, int decimals) {
        double factor = Math.pow(10, decimals);
        return Math.round(value * factor) / factor;
    }
}
