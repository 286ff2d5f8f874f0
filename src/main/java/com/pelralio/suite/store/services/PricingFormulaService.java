package com.pelralio.suite.store.services;

/**
 * Sale price formula: sale price TTC = purchase price x (1 + (margin + TVA) / 100), margin and TVA
 * in percent and added together. Null arguments count as 0.
 */
public interface PricingFormulaService {

    /**
     * Sale price TTC from the purchase price, the margin and the structure TVA. For example 100
     * with a margin of 25 and a TVA of 18 gives 143.
     */
    double computeSalePriceTtc(Double purchasePrice, Double marginPercent, Double tvaPercent);

    /**
     * Margin that gives salePriceTtc from purchasePrice under the same TVA (the inverse of
     * computeSalePriceTtc); 0 when either price is missing or not positive.
     */
    double computeMarginPercent(Double purchasePrice, Double salePriceTtc, Double tvaPercent);
}
