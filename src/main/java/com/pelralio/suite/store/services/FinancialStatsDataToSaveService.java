package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.FinancialStatsRequest;
import com.pelralio.suite.store.models.FinancialStatsData;
import com.pelralio.suite.store.models.dto.FinancialStatsDatas;

/**
 * Financial figures stored per structure and per day (table financial_stats_data).
 */
public interface FinancialStatsDataToSaveService {

    /**
     * Totals of the whole days the period touches, read from the stored days; missing days and
     * days not over when stored are computed and stored first. A request with filters is
     * computed live instead.
     */
    FinancialStatsDatas getFinancialStats(FinancialStatsRequest request);

    /**
     * Computes the figures of the request's window and stores them as the day of its start date,
     * replacing what that day held. Runs in the caller's transaction when there is one.
     */
    FinancialStatsData saveFinancialStatsWithMigration(FinancialStatsRequest request);
}
