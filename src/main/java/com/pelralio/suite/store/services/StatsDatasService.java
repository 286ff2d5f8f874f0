package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.FinancialStatsRequest;
import com.pelralio.suite.store.models.dto.FinancialStatsDatas;

/**
 * Financial figures of a structure over a period, computed live from invoices, payments, expenses
 * and stock.
 */
public interface StatsDatasService {

    FinancialStatsDatas buildFinancialStats(FinancialStatsRequest request);

    /** As buildFinancialStats, the stock figures counting only the products created in the period. */
    FinancialStatsDatas buildFinancialStatsForSparlines(FinancialStatsRequest request);

    /** Totals only: no lists, no product, sparkline or change figures. */
    FinancialStatsDatas buildFinancialOverviewStats(FinancialStatsRequest request);

    /** Per-product figures and invoice lines. */
    FinancialStatsDatas buildFinancialProductsStats(FinancialStatsRequest request);

    /** Invoices, expenses and cash floats of the period. */
    FinancialStatsDatas buildFinancialDetailsStats(FinancialStatsRequest request);
}
