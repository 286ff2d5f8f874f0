/*
 * Builds dashboard financial statistics for one structure and date range. It assembles a single
 * native PostgreSQL query out of chained WITH clauses, runs it through the JPA EntityManager, and
 * maps its one result row into a FinancialStatsDatas. The public entry points either use the
 * request as given or clone it and switch include/compute flags, then all reach the same query
 * builder and the same binding and mapping code. Each flag chooses between a real clause and a
 * zero or empty stub with the same columns, so the final SELECT keeps one fixed column order that
 * the mapper reads by position. Named parameters are bound only when a condition builder has
 * emitted the matching placeholder. JSON columns are turned back into objects with a shared
 * Jackson mapper, and a parse failure becomes an empty collection.
 */
package com.pelralio.suite.store.services.impl;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.pelralio.suite.store.dto.FilterOptionDTO;
import com.pelralio.suite.store.dto.FinancialStatsRequest;
import com.pelralio.suite.store.dto.TypeFilterOptionDTO;
import com.pelralio.suite.store.models.Depense;
import com.pelralio.suite.store.models.Facture;
import com.pelralio.suite.store.models.FactureEquipement;
import com.pelralio.suite.store.models.FondCaisse;
import com.pelralio.suite.store.models.ProduitStats;
import com.pelralio.suite.store.models.RapportVente;
import com.pelralio.suite.store.models.dto.FinancialStatsDatas;
import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.models.enums.FactureStatus;
import com.pelralio.suite.store.services.StatsDatasService;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service with no per-request state: every call builds its own SQL string and Query, and
 * the only fields are the container-injected EntityManager and a mapper that is configured once at
 * construction.
 */
@Slf4j
@Service
public class StatsDatasServiceImpl implements StatsDatasService {
    @PersistenceContext private EntityManager entityManager;
    /**
     * Snake-case naming lets JSON keys such as montant_total, produced by to_json on table rows,
     * bind to camelCase entity properties. Ignoring unknown properties keeps extra computed
     * columns (prix_vente_ttc, tva_structure and the like from fe_base) from failing
     * deserialization. The JavaTimeModule handles timestamp fields on Facture, Depense and the
     * other entities.
     */
    private final ObjectMapper objectMapper = new ObjectMapper()
            .setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .registerModule(new JavaTimeModule());


    /**
     * Main entry point: generate the SQL for the request's flags, create a native query, bind
     * exactly the parameters that the generated SQL refers to, and map the first row. The final
     * SELECT has no FROM clause, only scalar subqueries, so PostgreSQL returns exactly one row;
     * the empty-result branch falls back to a fully zeroed object.
     */
    @Override
    @Transactional(readOnly = true)
    public FinancialStatsDatas buildFinancialStats(FinancialStatsRequest request) {
        String sqlQuery = generateDashboardStatsQuery(request);
        Query query = entityManager.createNativeQuery(sqlQuery);
        // Jakarta Persistence query-timeout hint in milliseconds, so the statement is cancelled
        // after 30 seconds instead of holding the read-only transaction open indefinitely.
        query.setHint("jakarta.persistence.query.timeout", 30000);
        // Binding has to follow query generation, because both read the same request flags and
        // filter lists and only bind names that the SQL text contains.
        setQueryParameters(query, request);
        List<Object[]> results = query.getResultList();
        if (results.isEmpty()) return createEmptyFinancialStatsDatas(request);
        // The row is an Object[] whose positions match the column order written in addFinalSelect.
        return mapResultToFinancialStatsDatas(results.getFirst(), request);
    }

    /**
     * Same as buildFinancialStats, with stock stats restricted to products
     * created within the requested period.
     */
    @Override
    public FinancialStatsDatas buildFinancialStatsForSparlines(FinancialStatsRequest request) {
        // Identical flow to buildFinancialStats except for the SQL generator, so parameter binding
        // and positional mapping are shared; the two generators therefore have to emit the same
        // placeholders and the same final column order.
        String sqlQuery = generateDashboardStatsQueryForSparklines(request);
        Query query = entityManager.createNativeQuery(sqlQuery);
        query.setHint("jakarta.persistence.query.timeout", 30000);
        setQueryParameters(query, request);
        List<Object[]> results = query.getResultList();
        if (results.isEmpty()) return createEmptyFinancialStatsDatas(request);
        return mapResultToFinancialStatsDatas(results.getFirst(), request);
    }

    /**
     * Returns only the headline figures: every list is switched off, together with product tables,
     * sparklines and period-over-period changes. Stock, expiry and expense statistics keep the
     * caller's values, and isEnabled treats null as on, so a request that leaves computeStockStats
     * null still gets stock figures here.
     */
    @Override
    @Transactional(readOnly = true)
    public FinancialStatsDatas buildFinancialOverviewStats(FinancialStatsRequest request) {
        // Work on a copy so that flipping flags below never changes the caller's request object;
        // the filter lists inside it stay shared, as noted in cloneRequest.
        FinancialStatsRequest scopedRequest = cloneRequest(request);
        scopedRequest.setIncludeFactureEquipements(false);
        scopedRequest.setIncludeFactures(false);
        scopedRequest.setIncludeDepenses(false);
        scopedRequest.setIncludeFondsCaisse(false);
        scopedRequest.setIncludeProduitsModifPrix(false);
        scopedRequest.setIncludeTransactions(false);
        scopedRequest.setIncludeBonCommande(false);
        scopedRequest.setIncludeBonPayment(false);
        scopedRequest.setIncludeRecouvrement(false);
        scopedRequest.setComputeProductStats(false);
        scopedRequest.setComputeSparklineStats(false);
        scopedRequest.setComputeChangesStats(false);
        return buildFinancialStats(scopedRequest);
    }

    /**
     * Scoped to product analysis: invoice lines and custom-price lines are included, and stock,
     * expiry, expense, sparkline and change calculations are off. computeProductStats is left as
     * the caller set it, so null still means computed. includeFactureEquipements is set to true
     * because the mapper fills the top-product lists only when that flag is TRUE.
     */
    @Override
    @Transactional(readOnly = true)
    public FinancialStatsDatas buildFinancialProductsStats(FinancialStatsRequest request) {
        FinancialStatsRequest scopedRequest = cloneRequest(request);
        scopedRequest.setIncludeFactureEquipements(true);
        scopedRequest.setIncludeFactures(false);
        scopedRequest.setIncludeDepenses(false);
        scopedRequest.setIncludeFondsCaisse(false);
        scopedRequest.setIncludeProduitsModifPrix(true);
        scopedRequest.setIncludeTransactions(false);
        scopedRequest.setIncludeBonCommande(false);
        scopedRequest.setIncludeBonPayment(false);
        scopedRequest.setIncludeRecouvrement(false);
        scopedRequest.setComputeStockStats(false);
        scopedRequest.setComputePeremptionStats(false);
        scopedRequest.setComputeDepenseStats(false);
        scopedRequest.setComputeSparklineStats(false);
        scopedRequest.setComputeChangesStats(false);
        return buildFinancialStats(scopedRequest);
    }

    /**
     * Scoped to detail lists: invoices, expenses and cash-float entries are included, and product
     * and change calculations are off. includeRecouvrement and the stock, expiry and sparkline
     * flags keep the caller's values. With includeFactureEquipements false, the mapper returns
     * empty top-product lists whatever the query computed.
     */
    @Override
    @Transactional(readOnly = true)
    public FinancialStatsDatas buildFinancialDetailsStats(FinancialStatsRequest request) {
        FinancialStatsRequest scopedRequest = cloneRequest(request);
        scopedRequest.setIncludeFactureEquipements(false);
        scopedRequest.setIncludeFactures(true);
        scopedRequest.setIncludeDepenses(true);
        scopedRequest.setIncludeFondsCaisse(true);
        scopedRequest.setIncludeProduitsModifPrix(false);
        scopedRequest.setIncludeTransactions(false);
        scopedRequest.setIncludeBonCommande(false);
        scopedRequest.setIncludeBonPayment(false);
        scopedRequest.setComputeProductStats(false);
        scopedRequest.setComputeChangesStats(false);
        return buildFinancialStats(scopedRequest);
    }

    // ==================== QUERY BUILDERS ====================
    private String generateDashboardStatsQuery(FinancialStatsRequest request) {
        // Compute flags go through isEnabled, so a null value means on. The list include flags
        // read later use Boolean.TRUE.equals, so a null there means off; the two kinds of flag
        // have opposite defaults.
        boolean computeStockStats = isEnabled(request.getComputeStockStats());
        boolean computePeremptionStats = isEnabled(request.getComputePeremptionStats());
        boolean computeDepenseStats = isEnabled(request.getComputeDepenseStats());
        boolean computeProductStats = isEnabled(request.getComputeProductStats());
        boolean includeRecouvrement = isEnabled(request.getIncludeRecouvrement());

        // Invoice conditions combine the advanced filters with the free-text search. The
        // transaction conditions use the alias f too, and inside the transaction clauses f is the
        // joined factures_filtrees row, which already satisfies the search; so only the advanced
        // filters are repeated there.
        String factureConditions = buildAdvancedFilterConditions("f", "facture", request) + buildFactureSearchCondition("f", request);
        String transactionConditions = buildAdvancedFilterConditions("f", "facture", request);
        // Left empty when expense stats are off. The depenseUserIds parameter is bound under the
        // same flag, so the placeholder never appears without a value. The same string also goes
        // to the expense list, the expense sparkline and the previous-period expense total.
        String depenseUserCondition = computeDepenseStats ? buildDepenseUserCondition(request, "d") : "";
        String categoryCondition = buildCategoryCondition(request);
        String departementCondition = buildDepartementCondition(request);
        String fondCaisseUserCondition = buildFondCaisseUserCondition(request);

        // An initial capacity of 32000 characters roughly fits the full query, so the builder
        // rarely has to grow while the clauses are appended.
        StringBuilder sql = new StringBuilder(32000);
        // Every clause appended after this ends with a comma except produit_modif_prix_list, which
        // closes the WITH list before the final SELECT; that clause must stay the last one
        // appended.
        sql.append("WITH\n\n");
        // PostgreSQL lets a non-recursive WITH clause refer only to clauses defined before it, so
        // this order is a dependency order: structure_tva before fe_base, factures_filtrees before
        // transactions_filtrees and fe_base, and the totals before the change calculations that
        // reuse them.
        appendStructureTvaCTE(sql);
        appendFacturesFiltreesCTE(sql, factureConditions);
        appendTransactionsFiltreesCTE(sql, transactionConditions);
        // Emitted only when enabled. The recouvrement_list and total_recouvrement clauses below
        // are always emitted, and their disabled stubs do not refer to this clause, so the query
        // stays valid either way.
        if (includeRecouvrement) appendTransactionsRecouvrementCTE(sql, transactionConditions);
        appendFeBaseCTE(sql);
        appendPayementTypeSummaryCTE(sql);
        appendTotalVentesCTE(sql);
        appendRemiseTotalCTE(sql);
        appendImpayesTotalCTE(sql);
        appendTotalTransactionsCTE(sql);
        appendTotalRapportVenteCTE(sql);
        appendReglementHorsIntervalCTE(sql);
        appendRecouvrementListCTE(sql, includeRecouvrement);
        appendTotalRecouvrementCTE(sql, includeRecouvrement);
        appendDepensesTotalCTE(sql, computeDepenseStats, depenseUserCondition);
        appendFondsDeCaisseCTE(sql, fondCaisseUserCondition);
        // The only step that differs from generateDashboardStatsQueryForSparklines: stock figures
        // here cover every current product regardless of creation date.
        appendStockStatsCTE(sql, computeStockStats, categoryCondition, departementCondition);
        appendMargeTheoriqueCTE(sql);
        appendOffertTotalCTE(sql);
        appendDegustationTotalCTE(sql);
        appendModifPrixTotalCTE(sql);
        appendTotalHtVenteProduitSortieCTE(sql);
        appendTotalAchatProduitSortieCTE(sql);
        // Needed only by the enabled branch of stats_peremption_per_equipment, which is under the
        // same flag.
        if (computePeremptionStats) appendRetraitsParApprovCTE(sql);
        appendStatsPeremptionPerEquipmentCTE(sql, computePeremptionStats, categoryCondition, departementCondition);
        appendStatsPeremptionCTE(sql, computePeremptionStats);
        appendDernierRapportVenteCTE(sql);
        appendProduitsPlusVendusCTE(sql, computeProductStats);
        appendProduitsPlusRentablesCTE(sql, computeProductStats);
        appendProduitStatsCTE(sql, computeProductStats);
        // Placed after the totals because the change calculations read total_ventes,
        // depenses_total, marge_theorique and impayes_total, and the sparklines read fe_base,
        // factures_filtrees and transactions_filtrees.
        addSparklineAndChangesCTEs(sql, request, depenseUserCondition);
        appendFactureEquipementListCTE(sql, request);
        appendFacturesListCTE(sql, request);
        appendDepenseListCTE(sql, request, depenseUserCondition);
        appendFondsDeCaisseListCTE(sql, request, fondCaisseUserCondition);
        appendTransactionsListCTE(sql, request);
        appendBonCommandeListCTE(sql, request);
        appendBonPaymentListCTE(sql, request);
        appendProduitModifPrixListCTE(sql, request);
        // Appends the single-row SELECT that every result column comes from; its column order is
        // the contract with mapResultToFinancialStatsDatas.
        addFinalSelect(sql, request);
        return sql.toString();
    }

    // Same query, with stock_stats limited to products created within the period
    private String generateDashboardStatsQueryForSparklines(FinancialStatsRequest request) {
        // Every step matches generateDashboardStatsQuery except the stock_stats clause, so any
        // change to one generator's clause list has to be made in the other too.
        boolean computeStockStats = isEnabled(request.getComputeStockStats());
        boolean computePeremptionStats = isEnabled(request.getComputePeremptionStats());
        boolean computeDepenseStats = isEnabled(request.getComputeDepenseStats());
        boolean computeProductStats = isEnabled(request.getComputeProductStats());
        boolean includeRecouvrement = isEnabled(request.getIncludeRecouvrement());

        String factureConditions = buildAdvancedFilterConditions("f", "facture", request) + buildFactureSearchCondition("f", request);
        String transactionConditions = buildAdvancedFilterConditions("f", "facture", request);
        String depenseUserCondition = computeDepenseStats ? buildDepenseUserCondition(request, "d") : "";
        String categoryCondition = buildCategoryCondition(request);
        String departementCondition = buildDepartementCondition(request);
        String fondCaisseUserCondition = buildFondCaisseUserCondition(request);

        StringBuilder sql = new StringBuilder(32000);
        sql.append("WITH\n\n");
        appendStructureTvaCTE(sql);
        appendFacturesFiltreesCTE(sql, factureConditions);
        appendTransactionsFiltreesCTE(sql, transactionConditions);
        if (includeRecouvrement) appendTransactionsRecouvrementCTE(sql, transactionConditions);
        appendFeBaseCTE(sql);
        appendPayementTypeSummaryCTE(sql);
        appendTotalVentesCTE(sql);
        appendRemiseTotalCTE(sql);
        appendImpayesTotalCTE(sql);
        appendTotalTransactionsCTE(sql);
        appendTotalRapportVenteCTE(sql);
        appendReglementHorsIntervalCTE(sql);
        appendRecouvrementListCTE(sql, includeRecouvrement);
        appendTotalRecouvrementCTE(sql, includeRecouvrement);
        appendDepensesTotalCTE(sql, computeDepenseStats, depenseUserCondition);
        appendFondsDeCaisseCTE(sql, fondCaisseUserCondition);
        // Adds a creation-date filter on products; every other clause is the same as in the main
        // generator.
        appendStockStatsForSparklinesCTE(sql, computeStockStats, categoryCondition, departementCondition);
        appendMargeTheoriqueCTE(sql);
        appendOffertTotalCTE(sql);
        appendDegustationTotalCTE(sql);
        appendModifPrixTotalCTE(sql);
        appendTotalHtVenteProduitSortieCTE(sql);
        appendTotalAchatProduitSortieCTE(sql);
        if (computePeremptionStats) appendRetraitsParApprovCTE(sql);
        appendStatsPeremptionPerEquipmentCTE(sql, computePeremptionStats, categoryCondition, departementCondition);
        appendStatsPeremptionCTE(sql, computePeremptionStats);
        appendDernierRapportVenteCTE(sql);
        appendProduitsPlusVendusCTE(sql, computeProductStats);
        appendProduitsPlusRentablesCTE(sql, computeProductStats);
        appendProduitStatsCTE(sql, computeProductStats);
        addSparklineAndChangesCTEs(sql, request, depenseUserCondition);
        appendFactureEquipementListCTE(sql, request);
        appendFacturesListCTE(sql, request);
        appendDepenseListCTE(sql, request, depenseUserCondition);
        appendFondsDeCaisseListCTE(sql, request, fondCaisseUserCondition);
        appendTransactionsListCTE(sql, request);
        appendBonCommandeListCTE(sql, request);
        appendBonPaymentListCTE(sql, request);
        appendProduitModifPrixListCTE(sql, request);
        addFinalSelect(sql, request);
        return sql.toString();
    }

    // ==================== CTE 1: STRUCTURE_TVA ====================
    private void appendStructureTvaCTE(StringBuilder sql) {
        // MATERIALIZED makes PostgreSQL evaluate this once and reuse the single VAT value wherever
        // it is cross-joined. If no structure row matches, this clause has no rows, every CROSS
        // JOIN against it yields nothing, and fe_base, the stock sums and the previous-period
        // margin come out empty or zero.
        sql.append("structure_tva AS MATERIALIZED (\n");
        // A structure without a VAT rate is treated as 0%, so the price formulas below never
        // multiply by NULL on that account.
        sql.append("  SELECT COALESCE(tva, 0) AS tva\n");
        sql.append("  FROM structure\n");
        sql.append("  WHERE id = :structureId\n");
        sql.append("  LIMIT 1\n");
        sql.append("),\n\n");
    }

    // ==================== CTE 2: FACTURES_FILTREES ====================
    private void appendFacturesFiltreesCTE(StringBuilder sql, String factureConditions) {
        // The base invoice set that most sales figures derive from: not soft-deleted, in the api
        // object and structure, with creation time inclusively between the two bounds. The
        // appended condition string starts with AND (or is empty), so it extends this WHERE
        // directly. MATERIALIZED keeps PostgreSQL from inlining it into every clause that reads
        // it.
        sql.append("factures_filtrees AS MATERIALIZED (\n");
        sql.append("  SELECT f.* FROM facture f\n");
        sql.append("  WHERE f.delete_at IS NULL\n");
        sql.append("    AND f.api_objet_id = :apiObjetId\n");
        sql.append("    AND f.structure_id = :structureId\n");
        sql.append("    AND f.create_at BETWEEN :startDate AND :endDate\n");
        sql.append(factureConditions).append("\n");
        sql.append("),\n\n");
    }

    // ==================== CTE 3: TRANSACTIONS_FILTREES ====================
    private void appendTransactionsFiltreesCTE(StringBuilder sql, String transactionConditions) {
        // A transaction counts only if its invoice is in factures_filtrees and the transaction
        // itself was created in range. A payment made today for an invoice from before the range
        // is therefore excluded here and counted in reglement_hors_intervalle instead.
        sql.append("transactions_filtrees AS MATERIALIZED (\n");
        sql.append("  SELECT t.* FROM transaction t\n");
        sql.append("  JOIN factures_filtrees f ON f.id = t.facture_id\n");
        sql.append("  WHERE t.delete_at IS NULL\n");
        sql.append("    AND t.api_objet_id = :apiObjetId\n");
        sql.append("    AND t.structure_id = :structureId\n");
        sql.append("    AND t.create_at BETWEEN :startDate AND :endDate\n");
        sql.append(transactionConditions).append("\n");
        sql.append("),\n\n");
    }

    // ==================== CTE 4: TRANSACTIONS_FILTREES_RECOUVREMENT ====================
    private void appendTransactionsRecouvrementCTE(StringBuilder sql, String transactionConditions) {
        // Same selection as transactions_filtrees, restricted to transactions flagged as recovery
        // payments.
        sql.append("transactions_filtrees_recouvrement AS MATERIALIZED (\n");
        sql.append("  SELECT t.* FROM transaction t\n");
        sql.append("  JOIN factures_filtrees f ON f.id = t.facture_id\n");
        sql.append("  WHERE t.delete_at IS NULL\n");
        sql.append("    AND t.api_objet_id = :apiObjetId\n");
        sql.append("    AND t.structure_id = :structureId\n");
        sql.append("    AND t.create_at BETWEEN :startDate AND :endDate\n");
        sql.append("    AND t.is_recouvrement IS TRUE\n");
        sql.append(transactionConditions).append("\n");
        sql.append("),\n\n");
    }

    // ==================== CTE: RECOUVREMENT_LIST ====================
    private void appendRecouvrementListCTE(StringBuilder sql, boolean includeRecouvrement) {
        // One row per receiver name and invoice number, with the summed recovered amount of VENTE
        // transactions; factures_filtrees is joined again only to fetch no_facture. For example,
        // two payments of 100 and 50 by the same receiver on one invoice give one row of 150.
        sql.append("recouvrement_list AS (\n");
        if (includeRecouvrement) {
            sql.append("  SELECT\n");
            sql.append("    t.receiver_name,\n");
            sql.append("    f.no_facture,\n");
            sql.append("    SUM(t.montant) AS montant_total_recouvrement\n");
            sql.append("  FROM transactions_filtrees_recouvrement t\n");
            sql.append("  JOIN factures_filtrees f ON f.id = t.facture_id\n");
            sql.append("  WHERE t.transaction_type = 'VENTE'\n");
            sql.append("  GROUP BY t.receiver_name, f.no_facture\n");
        } else {
            // The disabled stub declares typed columns with WHERE FALSE, so the clause has the
            // right shape but no rows, and the final json_agg over it gives NULL, which COALESCE
            // turns into an empty JSON array.
            sql.append("  SELECT NULL::text AS receiver_name,\n");
            sql.append("         NULL::text AS no_facture,\n");
            sql.append("         0::numeric AS montant_total_recouvrement\n");
            sql.append("  WHERE FALSE\n");
        }
        sql.append("),\n\n");
    }


    // ==================== CTE: TOTAL_RECOUVREMENT ====================
    private void appendTotalRecouvrementCTE(StringBuilder sql, boolean includeRecouvrement) {
        sql.append("total_recouvrement AS (\n");
        if (includeRecouvrement) {
            // Sums the grouped list rather than the raw transactions, so it always equals the
            // total of the recouvrement_list rows returned.
            sql.append("  SELECT COALESCE(SUM(montant_total_recouvrement), 0) AS total_recouvrement\n");
            sql.append("  FROM recouvrement_list\n");
        } else {
            sql.append("  SELECT 0::numeric AS total_recouvrement\n");
        }
        sql.append("),\n\n");
    }


    // ==================== CTE 5/6: FE_BASE ====================
    private void appendFeBaseCTE(StringBuilder sql) {
        // One row per top-level invoice line of the filtered invoices, with derived prices.
        // Example with prix 100, marge_produit 20, no line VAT, structure VAT 18 and no custom
        // price: TTC = 100 × (1 + 38/100) = 138, HT = 138 / 1.18 ≈ 116.95, unit margin = 116.95 −
        // 100 − remise_prix. With costum_prix 150 the TTC is 150, HT ≈ 127.12 and margin ≈ 27.12 −
        // remise. Margin and VAT percentages are added together before being applied to the cost.
        sql.append("fe_base AS MATERIALIZED (\n");
        sql.append("  SELECT\n");
        sql.append("    fe.*,\n");
        sql.append("    stv.tva AS tva_structure,\n");
        sql.append("    CASE\n");
        sql.append("      WHEN fe.costum_prix IS NOT NULL THEN fe.costum_prix\n");
        // A line's own tva_vente overrides the structure rate; a custom price replaces the
        // computed TTC outright.
        sql.append("      ELSE COALESCE(fe.prix, 0) * (1 + (COALESCE(fe.marge_produit, 0) + COALESCE(fe.tva_vente, stv.tva)) / 100.0)\n");
        sql.append("    END AS prix_vente_ttc,\n");
        sql.append("    COALESCE(fe.tva_vente, stv.tva) AS tva_effective,\n");
        sql.append("    CASE\n");
        sql.append("      WHEN fe.costum_prix IS NOT NULL THEN\n");
        // NULLIF turns a divisor of zero (a VAT of −100) into NULL, so the expression yields NULL
        // instead of raising a division error.
        sql.append("        fe.costum_prix / NULLIF(1 + COALESCE(fe.tva_vente, stv.tva) / 100.0, 0)\n");
        sql.append("      ELSE\n");
        sql.append("        COALESCE(fe.prix, 0) * (1 + (COALESCE(fe.marge_produit, 0) + COALESCE(fe.tva_vente, stv.tva)) / 100.0)\n");
        sql.append("        / NULLIF(1 + COALESCE(fe.tva_vente, stv.tva) / 100.0, 0)\n");
        sql.append("    END AS prix_vente_ht,\n");
        sql.append("    CASE\n");
        sql.append("      WHEN fe.costum_prix IS NOT NULL THEN\n");
        sql.append("        fe.costum_prix / NULLIF(1 + COALESCE(fe.tva_vente, stv.tva) / 100.0, 0)\n");
        sql.append("        - COALESCE(fe.prix, 0) - COALESCE(fe.remise_prix, 0)\n");
        sql.append("      ELSE\n");
        sql.append("        COALESCE(fe.prix, 0) * (1 + (COALESCE(fe.marge_produit, 0) + COALESCE(fe.tva_vente, stv.tva)) / 100.0)\n");
        sql.append("        / NULLIF(1 + COALESCE(fe.tva_vente, stv.tva) / 100.0, 0)\n");
        sql.append("        - COALESCE(fe.prix, 0) - COALESCE(fe.remise_prix, 0)\n");
        sql.append("    END AS marge_unitaire_ht\n");
        sql.append("  FROM facture_equipement fe\n");
        sql.append("  JOIN factures_filtrees f ON f.id = fe.facture_id\n");
        sql.append("  CROSS JOIN structure_tva stv\n");
        sql.append("  WHERE fe.delete_at IS NULL\n");
        // Lines with a parent are left out so that only top-level lines enter the totals; lines
        // from other structures are excluded even if linked to a matching invoice.
        sql.append("    AND fe.parent_facture_equipement_id IS NULL\n");
        sql.append("    AND fe.structure_id = :structureId\n");
        sql.append("),\n\n");
    }

    // ==================== CTE 7: PAYEMENT_TYPE_SUMMARY ====================
    private void appendPayementTypeSummaryCTE(StringBuilder sql) {
        // Amounts per payment type for VENTE transactions only; the final SELECT folds these rows
        // into one JSON object keyed by payment type.
        sql.append("payement_type_summary AS (\n");
        sql.append("  SELECT\n");
        sql.append("    t.payement_type,\n");
        sql.append("    COALESCE(SUM(t.montant), 0) AS total\n");
        sql.append("  FROM transactions_filtrees t\n");
        sql.append("  WHERE t.transaction_type = 'VENTE'\n");
        sql.append("  GROUP BY t.payement_type\n");
        sql.append("),\n\n");
    }

    // ==================== CTE 8: TOTAL_VENTES ====================
    private void appendTotalVentesCTE(StringBuilder sql) {
        sql.append("total_ventes AS (\n");
        // Sums montant_total over every filtered invoice, with no status filter, so OFFERT and
        // DEGUSTATION invoices are included in this figure.
        sql.append("  SELECT COALESCE(SUM(f.montant_total), 0) AS chiffre_daffaire\n");
        sql.append("  FROM factures_filtrees f\n");
        sql.append("),\n\n");
    }

    // ==================== CTE 9: REMISE_TOTAL ====================
    private void appendRemiseTotalCTE(StringBuilder sql) {
        sql.append("remise_total AS (\n");
        sql.append("  SELECT COALESCE(SUM(f.remise), 0) AS remise_total\n");
        sql.append("  FROM factures_filtrees f\n");
        sql.append("),\n\n");
    }

    // ==================== CTE 10: IMPAYES_TOTAL ====================
    private void appendImpayesTotalCTE(StringBuilder sql) {
        // Unpaid amount per invoice is montant_total minus all its in-range filtered transactions.
        // Transactions are summed per invoice in the subquery first, so each invoice row joins
        // once and its total is not repeated per payment. Example: invoice 500 with payments 200
        // and 100 → 200 unpaid. There is no floor at zero, so an invoice with 600 paid against 500
        // contributes −100.
        sql.append("impayes_total AS (\n");
        sql.append("  SELECT\n");
        sql.append("    COALESCE(SUM(f.montant_total - COALESCE(t.somme_transactions, 0)), 0) AS impaye_total\n");
        sql.append("  FROM factures_filtrees f\n");
        sql.append("  LEFT JOIN (\n");
        sql.append("    SELECT t.facture_id, SUM(t.montant) AS somme_transactions\n");
        sql.append("    FROM transactions_filtrees t\n");
        sql.append("    GROUP BY t.facture_id\n");
        sql.append("  ) t ON t.facture_id = f.id\n");
        // Free and tasting invoices are left out of the unpaid total, since nothing is expected to
        // be paid on them.
        sql.append("  WHERE f.facture_status NOT IN ('OFFERT', 'DEGUSTATION')\n");
        sql.append("),\n\n");
    }

    // ==================== CTE 11: TOTAL_TRANSACTIONS ====================
    private void appendTotalTransactionsCTE(StringBuilder sql) {
        sql.append("total_transactions AS (\n");
        // Only VENTE-type transactions count toward collected sales, unlike impayes_total, which
        // subtracts every transaction type.
        sql.append("  SELECT COALESCE(SUM(t.montant), 0) AS total_transactions\n");
        sql.append("  FROM transactions_filtrees t\n");
        sql.append("  WHERE t.transaction_type = 'VENTE'\n");
        sql.append("),\n\n");
    }

    // ==================== CTE 12: TOTAL_RAPPORT_VENTE ====================
    private void appendTotalRapportVenteCTE(StringBuilder sql) {
        sql.append("total_rapport_vente AS (\n");
        // Reads rapport_vente directly with only scope and date filters, so client, user, status
        // and text filters do not affect the deposit total.
        sql.append("  SELECT COALESCE(SUM(rv.montant_reel_caisse), 0) AS total_versement\n");
        sql.append("  FROM rapport_vente rv\n");
        sql.append("  WHERE rv.delete_at IS NULL\n");
        sql.append("    AND rv.api_objet_id = :apiObjetId\n");
        sql.append("    AND rv.structure_id = :structureId\n");
        sql.append("    AND rv.create_at BETWEEN :startDate AND :endDate\n");
        sql.append("),\n\n");
    }

    // ==================== CTE 13: REGLEMENT_HORS_INTERVALLE ====================
    private void appendReglementHorsIntervalCTE(StringBuilder sql) {
        // Payments made inside the range for invoices created outside it, read from the base
        // tables. Example: an invoice created before the start date and paid today within the
        // range counts here and not in total_transactions. Advanced filters and the text search do
        // not apply to this figure.
        sql.append("reglement_hors_intervalle AS (\n");
        sql.append("  SELECT COALESCE(SUM(t.montant), 0) AS reglement\n");
        sql.append("  FROM transaction t\n");
        sql.append("  JOIN facture f2 ON f2.id = t.facture_id\n");
        sql.append("  WHERE t.delete_at IS NULL AND f2.delete_at IS NULL\n");
        sql.append("    AND t.api_objet_id = :apiObjetId AND f2.api_objet_id = :apiObjetId\n");
        sql.append("    AND t.structure_id = :structureId AND f2.structure_id = :structureId\n");
        sql.append("    AND t.transaction_type = 'VENTE'\n");
        sql.append("    AND t.create_at BETWEEN :startDate AND :endDate\n");
        sql.append("    AND NOT (f2.create_at BETWEEN :startDate AND :endDate)\n");
        sql.append("    AND f2.facture_status NOT IN ('OFFERT', 'DEGUSTATION')\n");
        sql.append("),\n\n");
    }

    // ==================== CTE 14: DEPENSES_TOTAL ====================
    private void appendDepensesTotalCTE(StringBuilder sql, boolean computeDepenseStats, String depenseUserCondition) {
        // Validated expenses only. The user condition, if any, restricts by the account the
        // expense was requested for. When expense stats are off, a constant 0 row keeps en_caisse
        // and marge_observe computable.
        sql.append("depenses_total AS (\n");
        if (computeDepenseStats) {
            sql.append("  SELECT COALESCE(SUM(d.somme_depense), 0) AS depenses\n");
            sql.append("  FROM depense d\n");
            sql.append("  WHERE d.depense_state = 'VALIDE'\n");
            sql.append("    AND d.delete_at IS NULL\n");
            sql.append("    AND d.api_objet_id = :apiObjetId\n");
            sql.append("    AND d.structure_id = :structureId\n");
            sql.append("    AND d.create_at BETWEEN :startDate AND :endDate\n");
            sql.append(depenseUserCondition);
        } else {
            sql.append("  SELECT 0::numeric AS depenses\n");
        }
        sql.append("),\n\n");
    }

    // ==================== CTE 15: FONDS_DE_CAISSE ====================
    private void appendFondsDeCaisseCTE(StringBuilder sql, String fondCaisseUserCondition) {
        // Cash-float total for the range, optionally limited to the selected sellers; unlike
        // expenses this is not behind a compute flag.
        sql.append("fonds_de_caisse AS (\n");
        sql.append("  SELECT COALESCE(SUM(fc.montant_total), 0) AS fond_de_caisse\n");
        sql.append("  FROM fond_caisse fc\n");
        sql.append("  WHERE fc.delete_at IS NULL\n");
        sql.append("    AND fc.api_objet_id = :apiObjetId\n");
        sql.append("    AND fc.structure_id = :structureId\n");
        sql.append("    AND fc.create_at BETWEEN :startDate AND :endDate\n");
        if (!fondCaisseUserCondition.isEmpty()) {
            sql.append(fondCaisseUserCondition);
        }
        sql.append("),\n\n");
    }

    // ==================== CTE 16: STOCK_STATS ====================
    private void appendStockStatsCTE(StringBuilder sql, boolean computeStockStats, String categoryCondition, String departementCondition) {
        // A snapshot of current product stock that ignores the date range. It always uses the
        // structure VAT, never a per-item rate. Example: qte 10, prix 50, marge 20, VAT 18 →
        // stock_amount = 10 × 50 × 1.38 = 690, merchandise = 500, margin = 10 × (69 / 1.18 − 50) ≈
        // 84.7.
        sql.append("stock_stats AS (\n");
        if (computeStockStats) {
            sql.append("  SELECT\n");
            sql.append("    COALESCE(SUM(e.qte_restante * COALESCE(e.prix, 0) * (1 + (COALESCE(e.marge_produit, 0) + stv.tva) / 100.0)), 0) AS stock_amount,\n");
            sql.append("    COALESCE(SUM(e.qte_restante * COALESCE(e.prix, 0)), 0) AS stock_merchandise_amount,\n");
            sql.append("    COALESCE(SUM(e.qte_restante * (\n");
            sql.append("      (COALESCE(e.prix, 0) * (1 + (COALESCE(e.marge_produit, 0) + stv.tva) / 100.0)) / NULLIF(1 + stv.tva / 100.0, 0)\n");
            sql.append("      - COALESCE(e.prix, 0)\n");
            sql.append("    )), 0) AS total_margin,\n");
            // A product counts as normal when above its alert level and positive, as alert when at
            // or below it but positive, and as rupture at zero or below. A NULL quantity or alert
            // level leaves the first two comparisons NULL, so that product falls into neither of
            // them but still counts in nbr_designation.
            sql.append("    COALESCE(SUM(CASE WHEN e.qte_restante > e.qte_alert_stock AND e.qte_restante > 0 THEN 1 ELSE 0 END), 0) AS stock_normal,\n");
            sql.append("    COALESCE(SUM(CASE WHEN e.qte_restante <= e.qte_alert_stock AND e.qte_restante > 0 THEN 1 ELSE 0 END), 0) AS alert_stock,\n");
            sql.append("    COALESCE(SUM(CASE WHEN e.qte_restante <= 0 THEN 1 ELSE 0 END), 0) AS rupture_stock,\n");
            // Negative remaining quantities are floored at zero so they do not reduce the total
            // article count.
            sql.append("    COALESCE(SUM(GREATEST(0, COALESCE(e.qte_restante, 0))), 0) AS qte_articles,\n");
            sql.append("    COALESCE(COUNT(*), 0) AS nbr_designation\n");
            sql.append("  FROM equipement e\n");
            sql.append("  CROSS JOIN structure_tva stv\n");
            sql.append("  WHERE e.delete_at IS NULL\n");
            sql.append("    AND e.api_objet_id = :apiObjetId\n");
            sql.append("    AND e.structure_id = :structureId\n");
            sql.append("    AND e.equipement_type = 'PRODUIT'\n");
            // The condition strings carry no indentation or newline of their own, so both are
            // added here; each starts with AND and extends the WHERE.
            if (!categoryCondition.isEmpty()) sql.append("    ").append(categoryCondition).append("\n");
            if (!departementCondition.isEmpty()) sql.append("    ").append(departementCondition).append("\n");
        } else {
            // The stub keeps the same names and types as the real branch, so the final SELECT's
            // subqueries resolve whichever branch was emitted.
            sql.append("  SELECT 0::numeric AS stock_amount,\n");
            sql.append("         0::numeric AS stock_merchandise_amount,\n");
            sql.append("         0::numeric AS total_margin,\n");
            sql.append("         0::bigint AS stock_normal,\n");
            sql.append("         0::bigint AS alert_stock,\n");
            sql.append("         0::bigint AS rupture_stock,\n");
            sql.append("         0::numeric AS qte_articles,\n");
            sql.append("         0::bigint AS nbr_designation\n");
        }
        sql.append("),\n\n");
    }

    // Variante de stock_stats pour les sparklines : limitée aux équipements créés dans la période
    private void appendStockStatsForSparklinesCTE(StringBuilder sql, boolean computeStockStats, String categoryCondition, String departementCondition) {
        sql.append("stock_stats AS (\n");
        if (computeStockStats) {
            sql.append("  SELECT\n");
            sql.append("    COALESCE(SUM(e.qte_restante * COALESCE(e.prix, 0) * (1 + (COALESCE(e.marge_produit, 0) + stv.tva) / 100.0)), 0) AS stock_amount,\n");
            sql.append("    COALESCE(SUM(e.qte_restante * COALESCE(e.prix, 0)), 0) AS stock_merchandise_amount,\n");
            sql.append("    COALESCE(SUM(e.qte_restante * (\n");
            sql.append("      (COALESCE(e.prix, 0) * (1 + (COALESCE(e.marge_produit, 0) + stv.tva) / 100.0)) / NULLIF(1 + stv.tva / 100.0, 0)\n");
            sql.append("      - COALESCE(e.prix, 0)\n");
            sql.append("    )), 0) AS total_margin,\n");
            sql.append("    COALESCE(SUM(CASE WHEN e.qte_restante > e.qte_alert_stock AND e.qte_restante > 0 THEN 1 ELSE 0 END), 0) AS stock_normal,\n");
            sql.append("    COALESCE(SUM(CASE WHEN e.qte_restante <= e.qte_alert_stock AND e.qte_restante > 0 THEN 1 ELSE 0 END), 0) AS alert_stock,\n");
            sql.append("    COALESCE(SUM(CASE WHEN e.qte_restante <= 0 THEN 1 ELSE 0 END), 0) AS rupture_stock,\n");
            sql.append("    COALESCE(SUM(GREATEST(0, COALESCE(e.qte_restante, 0))), 0) AS qte_articles,\n");
            sql.append("    COALESCE(COUNT(*), 0) AS nbr_designation\n");
            sql.append("  FROM equipement e\n");
            sql.append("  CROSS JOIN structure_tva stv\n");
            sql.append("  WHERE e.delete_at IS NULL\n");
            sql.append("    AND e.api_objet_id = :apiObjetId\n");
            sql.append("    AND e.structure_id = :structureId\n");
            // The one difference from appendStockStatsCTE; bounds are inclusive like every other
            // date filter in the query.
            sql.append("    AND e.create_at BETWEEN :startDate AND :endDate\n");
            sql.append("    AND e.equipement_type = 'PRODUIT'\n");
            if (!categoryCondition.isEmpty()) sql.append("    ").append(categoryCondition).append("\n");
            if (!departementCondition.isEmpty()) sql.append("    ").append(departementCondition).append("\n");
        } else {
            sql.append("  SELECT 0::numeric AS stock_amount,\n");
            sql.append("         0::numeric AS stock_merchandise_amount,\n");
            sql.append("         0::numeric AS total_margin,\n");
            sql.append("         0::bigint AS stock_normal,\n");
            sql.append("         0::bigint AS alert_stock,\n");
            sql.append("         0::bigint AS rupture_stock,\n");
            sql.append("         0::numeric AS qte_articles,\n");
            sql.append("         0::bigint AS nbr_designation\n");
        }
        sql.append("),\n\n");
    }

    // ==================== CTE 17: MARGE_THEORIQUE ====================
    private void appendMargeTheoriqueCTE(StringBuilder sql) {
        sql.append("marge_theorique AS (\n");
        // Expected HT margin over everything sold in the filtered invoices: unit margin from
        // fe_base times quantity.
        sql.append("  SELECT COALESCE(SUM(fb.marge_unitaire_ht * fb.qte_selectionne), 0) AS marge_theorique\n");
        sql.append("  FROM fe_base fb\n");
        sql.append("),\n\n");
    }

    // ==================== CTE 18: OFFERT_TOTAL ====================
    private void appendOffertTotalCTE(StringBuilder sql) {
        sql.append("offert_total AS (\n");
        sql.append("  SELECT COALESCE(SUM(f.montant_total), 0) AS offert\n");
        // Gross value of invoices marked OFFERT in the filtered set; factures_filtrees may already
        // be narrowed by the status filter, in which case this can be zero.
        sql.append("  FROM factures_filtrees f WHERE f.facture_status = 'OFFERT'\n");
        sql.append("),\n\n");
    }

    // ==================== CTE 19: DEGUSTATION_TOTAL ====================
    private void appendDegustationTotalCTE(StringBuilder sql) {
        sql.append("degustation_total AS (\n");
        sql.append("  SELECT COALESCE(SUM(f.montant_total), 0) AS degustation\n");
        // Same as offert_total for DEGUSTATION invoices.
        sql.append("  FROM factures_filtrees f WHERE f.facture_status = 'DEGUSTATION'\n");
        sql.append("),\n\n");
    }

    // ==================== CTE 20: MODIF_PRIX_TOTAL ====================
    private void appendModifPrixTotalCTE(StringBuilder sql) {
        // Price adjustment total. Lines with no custom price (NULL or 0) contribute their discount
        // times quantity. Otherwise: custom total − theoretical TTC total − discount total.
        // Example: costum_prix 150, theoretical 138, remise 0, qty 2 → 300 − 276 − 0 = 24. A NULL
        // remise_prix makes that line's term NULL, which SUM skips.
        sql.append("modif_prix_total AS (\n");
        sql.append("  SELECT\n");
        sql.append("    COALESCE(SUM(\n");
        sql.append("      CASE\n");
        sql.append("        WHEN fb.costum_prix IS NULL OR fb.costum_prix = 0 THEN\n");
        sql.append("          fb.remise_prix * fb.qte_selectionne\n");
        sql.append("        ELSE\n");
        sql.append("          (fb.costum_prix * fb.qte_selectionne)\n");
        sql.append("          - (COALESCE(fb.prix, 0) * (1 + (COALESCE(fb.marge_produit, 0) + fb.tva_effective) / 100.0) * fb.qte_selectionne)\n");
        sql.append("          - (fb.remise_prix * fb.qte_selectionne)\n");
        sql.append("      END\n");
        sql.append("    ), 0) AS modif_prix\n");
        sql.append("  FROM fe_base fb\n");
        sql.append("),\n\n");
    }

    // ==================== CTE 21: TOTAL_HT_VENTE_PRODUIT_SORTIE ====================
    private void appendTotalHtVenteProduitSortieCTE(StringBuilder sql) {
        sql.append("total_ht_vente_produit_sortie AS (\n");
        // HT sales value of everything sold, reused by marge_observe and returned as
        // total_vente_produit_sortie.
        sql.append("  SELECT COALESCE(SUM(fb.prix_vente_ht * fb.qte_selectionne), 0) AS total_ht_vente_produit_sortie\n");
        sql.append("  FROM fe_base fb\n");
        sql.append("),\n\n");
    }

    // ==================== CTE 22: TOTAL_ACHAT_PRODUIT_SORTIE ====================
    private void appendTotalAchatProduitSortieCTE(StringBuilder sql) {
        sql.append("total_achat_produit_sortie AS (\n");
        // Purchase cost of sold quantities at the line's stored prix; lines with NULL prix give
        // NULL products that SUM skips.
        sql.append("  SELECT COALESCE(SUM(fb.prix * fb.qte_selectionne), 0) AS total_achat_produit_sortie\n");
        sql.append("  FROM fe_base fb\n");
        sql.append("),\n\n");
    }

    // ==================== CTE: RETRAITS_PAR_APPROV ====================
    private void appendRetraitsParApprovCTE(StringBuilder sql) {
        // Total withdrawn per supply batch, from RETRAIT stock movements that point to a batch. It
        // is not filtered by structure or api object here; the batch join in
        // stats_peremption_per_equipment limits it to the selected equipment's batches.
        sql.append("retraits_par_approv AS MATERIALIZED (\n");
        sql.append("  SELECT\n");
        sql.append("    mm.historique_approv_id,\n");
        sql.append("    SUM(mm.quantite) AS total_retire\n");
        sql.append("  FROM mouvement_stock mm\n");
        sql.append("  WHERE mm.delete_at IS NULL\n");
        sql.append("    AND mm.mouvement_type = 'RETRAIT'\n");
        sql.append("    AND mm.historique_approv_id IS NOT NULL\n");
        sql.append("  GROUP BY mm.historique_approv_id\n");
        sql.append("),\n\n");
    }

    // ==================== CTE: STATS_PEREMPTION_PER_EQUIPMENT ====================
    private void appendStatsPeremptionPerEquipmentCTE(StringBuilder sql, boolean computePeremptionStats, String categoryCondition, String departementCondition) {
        // Splits each product's current stock into expired, expiring soon and still good. The
        // inner query sums what remains of each supply batch after withdrawals, in three buckets:
        // batches expired by today, batches expiring within alert_peremption days, and batches
        // with no expiry date. The outer query treats undated stock as covering first, gives the
        // rest to expired batches, then to expiring ones, and the remainder is good. Example: q
        // 30, undated 10, expired 5, expiring 12 → dated 20, deja 5, encour 12, bien 13.
        sql.append("stats_peremption_per_equipment AS (\n");
        if (computePeremptionStats) {
            sql.append("  SELECT\n");
            sql.append("    s.equipement_id,\n");
            // Expired stock is capped both by what the batches say is expired and by the stock not
            // covered by undated batches, so it can never exceed the current quantity.
            sql.append("    LEAST(GREATEST(0, s.q - s.sum_null), s.sum_exp) AS deja_perime,\n");
            sql.append("    LEAST(\n");
            sql.append("      GREATEST(0, GREATEST(0, s.q - s.sum_null) - LEAST(GREATEST(0, s.q - s.sum_null), s.sum_exp)),\n");
            sql.append("      s.sum_enc\n");
            sql.append("    ) AS encour_de_permemtion,\n");
            sql.append("    GREATEST(\n");
            sql.append("      0,\n");
            sql.append("      s.q\n");
            sql.append("      - LEAST(GREATEST(0, s.q - s.sum_null), s.sum_exp)\n");
            sql.append("      - LEAST(\n");
            sql.append("          GREATEST(0, GREATEST(0, s.q - s.sum_null) - LEAST(GREATEST(0, s.q - s.sum_null), s.sum_exp)),\n");
            sql.append("          s.sum_enc\n");
            sql.append("        )\n");
            // Because deja + encour never exceeds q, this equals q − deja − encour exactly, and
            // the three columns always add up to the floored current stock.
            sql.append("    ) AS encor_bien\n");
            sql.append("  FROM (\n");
            sql.append("    SELECT\n");
            sql.append("      e.id AS equipement_id,\n");
            sql.append("      GREATEST(0, COALESCE(e.qte_restante, 0)) AS q,\n");
            sql.append("      COALESCE(SUM(\n");
            sql.append("        CASE\n");
            sql.append("          WHEN ha.perime_at IS NOT NULL AND (ha.perime_at)::date <= CURRENT_DATE\n");
            // Each batch's remaining quantity is its positive quantity_modifier minus its
            // withdrawals, floored at zero; a batch withdrawn beyond its size counts as empty, not
            // negative.
            sql.append("          THEN GREATEST(0, GREATEST(0, COALESCE(ha.quantity_modifier, 0)) - COALESCE(rpa_exp.total_retire, 0))\n");
            sql.append("          ELSE 0\n");
            sql.append("        END\n");
            sql.append("      ), 0) AS sum_exp,\n");
            sql.append("      COALESCE(SUM(\n");
            sql.append("        CASE\n");
            sql.append("          WHEN ha.perime_at IS NOT NULL\n");
            sql.append("            AND (ha.perime_at)::date > CURRENT_DATE\n");
            sql.append("            AND (ha.perime_at)::date <= CURRENT_DATE + COALESCE(e.alert_peremption, 0)\n");
            sql.append("          THEN GREATEST(0, GREATEST(0, COALESCE(ha.quantity_modifier, 0)) - COALESCE(rpa_enc.total_retire, 0))\n");
            sql.append("          ELSE 0\n");
            sql.append("        END\n");
            sql.append("      ), 0) AS sum_enc,\n");
            sql.append("      COALESCE(SUM(\n");
            sql.append("        CASE\n");
            sql.append("          WHEN ha.perime_at IS NULL\n");
            sql.append("          THEN GREATEST(0, GREATEST(0, COALESCE(ha.quantity_modifier, 0)) - COALESCE(rpa_null.total_retire, 0))\n");
            sql.append("          ELSE 0\n");
            sql.append("        END\n");
            sql.append("      ), 0) AS sum_null\n");
            sql.append("    FROM equipement e\n");
            // A LEFT JOIN keeps products without any batch; their sums are 0, so all their stock
            // counts as encor_bien.
            sql.append("    LEFT JOIN historique_approv ha\n");
            sql.append("      ON ha.equipement_id = e.id\n");
            sql.append("      AND ha.structure_id = e.structure_id\n");
            sql.append("      AND ha.api_objet_id = :apiObjetId\n");
            sql.append("      AND ha.delete_at IS NULL\n");
            // retraits_par_approv has one row per historique_approv_id, so each of these joins
            // matches at most one row and does not multiply the batch rows being summed.
            sql.append("    LEFT JOIN retraits_par_approv rpa_exp  ON rpa_exp.historique_approv_id  = ha.id\n");
            sql.append("    LEFT JOIN retraits_par_approv rpa_enc  ON rpa_enc.historique_approv_id  = ha.id\n");
            sql.append("    LEFT JOIN retraits_par_approv rpa_null ON rpa_null.historique_approv_id = ha.id\n");
            sql.append("    WHERE e.delete_at IS NULL\n");
            sql.append("      AND e.api_objet_id = :apiObjetId\n");
            sql.append("      AND e.structure_id = :structureId\n");
            sql.append("      AND e.equipement_type = 'PRODUIT'\n");
            if (!categoryCondition.isEmpty()) sql.append("      ").append(categoryCondition).append("\n");
            if (!departementCondition.isEmpty()) sql.append("      ").append(departementCondition).append("\n");
            // qte_restante and alert_peremption are in the GROUP BY because the select list and
            // the expiring-soon window use them alongside the aggregates.
            sql.append("    GROUP BY e.id, e.qte_restante, e.alert_peremption\n");
            sql.append("  ) s\n");
        } else {
            // A zero-row stub; the disabled stats_peremption branch returns constants and does not
            // read it.
            sql.append("  SELECT 0::numeric AS equipement_id, 0::numeric AS deja_perime,\n");
            sql.append("         0::numeric AS encour_de_permemtion, 0::numeric AS encor_bien\n");
            sql.append("  WHERE FALSE\n");
        }
        sql.append("),\n\n");
    }

    // ==================== CTE: STATS_PEREMPTION ====================
    private void appendStatsPeremptionCTE(StringBuilder sql, boolean computePeremptionStats) {
        sql.append("stats_peremption AS (\n");
        if (computePeremptionStats) {
            sql.append("  SELECT\n");
            // Sums per-product figures into one row; with no matching products COALESCE gives
            // zeros.
            sql.append("    COALESCE(SUM(deja_perime), 0) AS deja_perime,\n");
            sql.append("    COALESCE(SUM(encour_de_permemtion), 0) AS encour_de_permemtion,\n");
            sql.append("    COALESCE(SUM(encor_bien), 0) AS encor_bien\n");
            sql.append("  FROM stats_peremption_per_equipment\n");
        } else {
            sql.append("  SELECT 0::numeric AS deja_perime,\n");
            sql.append("         0::numeric AS encour_de_permemtion,\n");
            sql.append("         0::numeric AS encor_bien\n");
        }
        sql.append("),\n\n");
    }

    // ==================== CTE: DERNIER_RAPPORT_VENTE ====================
    private void appendDernierRapportVenteCTE(StringBuilder sql) {
        // The five newest sales reports in the range, which the final SELECT turns into a JSON
        // array of their opening and closing times and cash amounts.
        sql.append("dernier_rapport_vente AS (\n");
        sql.append("  SELECT rv.id, rv.date_ouverture_caisse, rv.date_fermeture_caisse,\n");
        sql.append("         rv.montant_reel_caisse, rv.montant_caisse, rv.file_url\n");
        sql.append("  FROM rapport_vente rv\n");
        sql.append("  WHERE rv.delete_at IS NULL\n");
        sql.append("    AND rv.api_objet_id = :apiObjetId\n");
        sql.append("    AND rv.structure_id = :structureId\n");
        sql.append("    AND rv.create_at BETWEEN :startDate AND :endDate\n");
        sql.append("  ORDER BY rv.create_at DESC\n");
        sql.append("  LIMIT 5\n");
        sql.append("),\n\n");
    }

    // ==================== Helper: build produit SELECT from fe_base ====================
    private String buildProduitSelectFromFeBase(boolean addOrderByQuantite, boolean addOrderByMarge) {
        // Aggregates fe_base per product for the top-product tables. Current equipment attributes
        // are preferred, falling back to the values stored on the invoice line when the equipment
        // row is missing or soft-deleted. Because the line's own columns are also in the GROUP BY,
        // lines of one equipement_id whose stored name, code or category differ land in separate
        // rows. prix_u_reel is a quantity-weighted TTC price: 2 at 138 and 1 at 150 → 426 / 3 =
        // 142.
        StringBuilder s = new StringBuilder();
        s.append("  SELECT\n");
        s.append("    fb.equipement_id AS equipement_id,\n");
        // Constant placeholders keep the column set the ProduitStats parser reads; product rows
        // have no single invoice.
        s.append("    '' AS facture_id,\n");
        s.append("    COALESCE(e.code_bar, fb.code_bar) AS reference_produit,\n");
        s.append("    COALESCE(e.name, fb.name) AS nom,\n");
        s.append("    COALESCE(e.category, fb.category) AS categorie,\n");
        s.append("    COALESCE(e.fourniseur_id, fb.fourniseur_id) AS fourniseur,\n");
        s.append("    COUNT(DISTINCT fb.facture_id) AS nbr_vente,\n");
        s.append("    SUM(fb.qte_selectionne) AS nbre_article_vendu,\n");
        s.append("    SUM(fb.qte_selectionne) AS quantite,\n");
        s.append("    SUM(fb.prix_vente_ttc * fb.qte_selectionne) AS prix_total,\n");
        s.append("    SUM(fb.prix_vente_ht  * fb.qte_selectionne) AS prix_total_ht,\n");
        s.append("    COALESCE(MAX(fb.tva_effective), 0) AS tva_vente,\n");
        s.append("    SUM(fb.marge_unitaire_ht * fb.qte_selectionne) AS marge_total,\n");
        s.append("    SUM(fb.prix_vente_ttc * fb.qte_selectionne) / NULLIF(SUM(fb.qte_selectionne), 0) AS prix_u_reel,\n");
        // AVG ignores NULL custom prices and returns NULL when a product never had one, which the
        // parser maps to 0.0.
        s.append("    AVG(fb.costum_prix) AS prix_u_theorique,\n");
        s.append("    COALESCE(e.equipement_type, fb.equipement_type) AS equipement_type,\n");
        s.append("    SUM(COALESCE(fb.nombre_livree, 0)) AS nbr_offert,\n");
        s.append("    0.0 AS nbr_degustation,\n");
        s.append("    '' AS facture_ref\n");
        s.append("  FROM fe_base fb\n");
        s.append("  LEFT JOIN equipement e ON e.id = fb.equipement_id AND e.delete_at IS NULL\n");
        s.append("  GROUP BY\n");
        s.append("    fb.equipement_id,\n");
        s.append("    e.code_bar, fb.code_bar,\n");
        s.append("    e.name, fb.name,\n");
        s.append("    e.category, fb.category,\n");
        s.append("    e.fourniseur_id, fb.fourniseur_id,\n");
        s.append("    e.equipement_type, fb.equipement_type\n");
        // With both flags true the quantity ordering wins; either ordering keeps only the top five
        // rows, and with neither flag every product is returned sorted by category.
        if (addOrderByQuantite) { s.append("  ORDER BY quantite DESC\n"); s.append("  LIMIT 5\n"); }
        else if (addOrderByMarge) { s.append("  ORDER BY marge_total DESC\n"); s.append("  LIMIT 5\n"); }
        else { s.append("  ORDER BY COALESCE(e.category, fb.category)\n"); }
        return s.toString();
    }

    // Empty version with the same columns, returning no rows
    private String buildEmptyProduitSelect(boolean withTvaVente) {
        StringBuilder s = new StringBuilder();
        s.append("  SELECT NULL::text AS equipement_id, NULL::text AS facture_id, NULL::text AS reference_produit,\n");
        s.append("         NULL::text AS nom, NULL::text AS categorie, NULL::text AS fourniseur, 0::bigint AS nbr_vente,\n");
        s.append("         0::numeric AS nbre_article_vendu, 0::numeric AS quantite, 0::numeric AS prix_total,\n");
        s.append("         0::numeric AS prix_total_ht,");
        if (withTvaVente) s.append(" 0::numeric AS tva_vente,");
        s.append(" 0::numeric AS marge_total,\n");
        s.append("         0::numeric AS prix_u_reel, 0::numeric AS prix_u_theorique, NULL::text AS equipement_type,\n");
        s.append("         0::numeric AS nbr_offert, 0::numeric AS nbr_degustation, ''::text AS facture_ref WHERE FALSE\n");
        return s.toString();
    }

    // ==================== CTE 23: PRODUITS_PLUS_VENDUS ====================
    private void appendProduitsPlusVendusCTE(StringBuilder sql, boolean computeProductStats) {
        // Top five products by quantity sold, or a typed empty set when product stats are off.
        sql.append("produits_plus_vendus AS (\n");
        if (computeProductStats) {
            sql.append(buildProduitSelectFromFeBase(true, false));
        } else {
            sql.append(buildEmptyProduitSelect(true));
        }
        sql.append("),\n\n");
    }

    // ==================== CTE 24: PRODUITS_PLUS_RENTABLES ====================
    private void appendProduitsPlusRentablesCTE(StringBuilder sql, boolean computeProductStats) {
        // Top five products by total HT margin.
        sql.append("produits_plus_rentables AS (\n");
        if (computeProductStats) {
            sql.append(buildProduitSelectFromFeBase(false, true));
        } else {
            sql.append(buildEmptyProduitSelect(true));
        }
        sql.append("),\n\n");
    }

    // ==================== CTE 25: PRODUIT_STATS ====================
    private void appendProduitStatsCTE(StringBuilder sql, boolean computeProductStats) {
        // Full per-product table, sorted by category. Unlike the helper it has no tva_vente column
        // and also groups by the TTC unit price, so a product sold at 138 on some lines and 150 on
        // others gives two rows.
        sql.append("produit_stats AS (\n");
        if (computeProductStats) {
            sql.append("  SELECT\n");
            sql.append("    fb.equipement_id AS equipement_id,\n");
            sql.append("    '' AS facture_id,\n");
            sql.append("    COALESCE(e.code_bar, fb.code_bar) AS reference_produit,\n");
            sql.append("    COALESCE(e.name, fb.name) AS nom,\n");
            sql.append("    COALESCE(e.category, fb.category) AS categorie,\n");
            sql.append("    COALESCE(e.fourniseur_id, fb.fourniseur_id) AS fourniseur,\n");
            sql.append("    COUNT(DISTINCT fb.facture_id) AS nbr_vente,\n");
            sql.append("    SUM(fb.qte_selectionne) AS nbre_article_vendu,\n");
            sql.append("    SUM(fb.qte_selectionne) AS quantite,\n");
            sql.append("    SUM(fb.prix_vente_ttc * fb.qte_selectionne) AS prix_total,\n");
            sql.append("    SUM(fb.prix_vente_ht  * fb.qte_selectionne) AS prix_total_ht,\n");
            sql.append("    SUM(fb.marge_unitaire_ht * fb.qte_selectionne) AS marge_total,\n");
            sql.append("    SUM(fb.prix_vente_ttc * fb.qte_selectionne) / NULLIF(SUM(fb.qte_selectionne), 0) AS prix_u_reel,\n");
            sql.append("    AVG(fb.costum_prix) AS prix_u_theorique,\n");
            sql.append("    COALESCE(e.equipement_type, fb.equipement_type) AS equipement_type,\n");
            sql.append("    SUM(COALESCE(fb.nombre_livree, 0)) AS nbr_offert,\n");
            sql.append("    0.0 AS nbr_degustation,\n");
            sql.append("    '' AS facture_ref\n");
            sql.append("  FROM fe_base fb\n");
            sql.append("  LEFT JOIN equipement e ON e.id = fb.equipement_id AND e.delete_at IS NULL\n");
            sql.append("  GROUP BY\n");
            sql.append("    fb.equipement_id,\n");
            sql.append("    e.code_bar, fb.code_bar,\n");
            sql.append("    e.name, fb.name,\n");
            sql.append("    e.category, fb.category,\n");
            sql.append("    e.fourniseur_id, fb.fourniseur_id,\n");
            sql.append("    e.equipement_type, fb.equipement_type,\n");
            sql.append("    fb.prix_vente_ttc\n");
            sql.append("  ORDER BY COALESCE(e.category, fb.category)\n");
        } else {
            sql.append(buildEmptyProduitSelect(false));
        }
        sql.append("),\n\n");
    }

    // ==================== CTEs: SPARKLINE & CHANGES ====================
    private void addSparklineAndChangesCTEs(StringBuilder sql, FinancialStatsRequest request, String depenseUserCondition) {
        // Both sparkline and change flags follow isEnabled, so they are computed unless explicitly
        // set to false.
        boolean computeSparklineStats = isEnabled(request.getComputeSparklineStats());
        boolean computeChangesStats = isEnabled(request.getComputeChangesStats());

        // CTE: params
        sql.append("params AS (\n");
        // params fixes the bucket size from the length of the range in days. Dates are cast to
        // date first, so a range within one calendar day gives 0 → hour. Example: 5 days → day, 30
        // days → week, 365 → month, 1000 → year.
        sql.append("  SELECT\n");
        sql.append("    CAST(:startDate AS TIMESTAMPTZ) AS start_date,\n");
        sql.append("    CAST(:endDate   AS TIMESTAMPTZ) AS end_date,\n");
        sql.append("    :structureId AS structure_id,\n");
        sql.append("    CASE\n");
        sql.append("      WHEN (CAST(:endDate AS date) - CAST(:startDate AS date)) <= 1   THEN 'hour'\n");
        sql.append("      WHEN (CAST(:endDate AS date) - CAST(:startDate AS date)) <= 7   THEN 'day'\n");
        sql.append("      WHEN (CAST(:endDate AS date) - CAST(:startDate AS date)) <= 60  THEN 'week'\n");
        sql.append("      WHEN (CAST(:endDate AS date) - CAST(:startDate AS date)) <= 730 THEN 'month'\n");
        sql.append("      ELSE 'year'\n");
        sql.append("    END AS period_type\n");
        sql.append("),\n\n");

        // CTE: periods
        sql.append("periods AS (\n");
        // One row per bucket index: 24 hours (0–23), 7 weekdays (0–6), 8 weeks (0–7), 12 months
        // (0–11) or 5 years (0–4). The final SELECT reports this count as expected_points.
        sql.append("  SELECT generate_series(\n");
        sql.append("    0,\n");
        sql.append("    CASE\n");
        sql.append("      WHEN (SELECT period_type FROM params) = 'hour'  THEN 23\n");
        sql.append("      WHEN (SELECT period_type FROM params) = 'day'   THEN 6\n");
        sql.append("      WHEN (SELECT period_type FROM params) = 'week'  THEN 7\n");
        sql.append("      WHEN (SELECT period_type FROM params) = 'month' THEN 11\n");
        sql.append("      ELSE 4\n");
        sql.append("    END\n");
        sql.append("  )::INTEGER AS period_index\n");
        sql.append("),\n\n");

        // CTE: factures_grouped
        appendFacturesGroupedCTE(sql);

        if (computeSparklineStats) {
            // Sparklines
            appendSparklineCTEs(sql, depenseUserCondition);
        } else {
            appendDisabledSparklineCTEs(sql);
        }

        // Changes
        if (computeChangesStats) {
            addChangesCTEs(sql, depenseUserCondition);
        } else {
            appendDisabledChangesCTE(sql);
        }
    }

    private void appendFacturesGroupedCTE(StringBuilder sql) {
        // Revenue, sale count and distinct clients per bucket, read from the base invoice table.
        // Client, user, status and text filters therefore do not affect the revenue sparkline.
        sql.append("factures_grouped AS (\n");
        sql.append("  SELECT\n");
        sql.append("    ").append(periodKeyExpr("f.create_at")).append(" AS period_key,\n");
        sql.append("    SUM(f.montant_total)          AS total_recettes,\n");
        sql.append("    COUNT(*)                      AS nombre_ventes,\n");
        sql.append("    COUNT(DISTINCT f.client_id)   AS nombre_clients\n");
        sql.append("  FROM facture f\n");
        sql.append("  WHERE f.delete_at IS NULL\n");
        sql.append("    AND f.structure_id = (SELECT structure_id FROM params)\n");
        sql.append("    AND f.api_objet_id = :apiObjetId\n");
        sql.append("    AND f.create_at BETWEEN (SELECT start_date FROM params) AND (SELECT end_date FROM params)\n");
        sql.append("  GROUP BY period_key\n");
        sql.append("),\n\n");
    }

    /** CASE qui détermine la clé de période selon le period_type */
    private String periodKeyExpr(String col) {
        // Maps a timestamp to the same index range as periods. Hours give the hour of day and
        // weekdays ISO Monday = 0 … Sunday = 6, so longer spans fold into those slots. Weeks count
        // whole days since the start divided by 7, capped at 7: 17 days → 2. Months count months
        // since the start month: from March to the following January → 12 + 1 − 3 = 10. Indices
        // beyond the last period_index find no periods row and drop out of the normalized series.
        return "CASE\n" +
               "      WHEN (SELECT period_type FROM params) = 'hour'  THEN EXTRACT(HOUR  FROM " + col + ")::INTEGER\n" +
               "      WHEN (SELECT period_type FROM params) = 'day'   THEN (EXTRACT(ISODOW FROM " + col + ") - 1)::INTEGER\n" +
               "      WHEN (SELECT period_type FROM params) = 'week'  THEN LEAST((" + col + "::date - (SELECT start_date FROM params)::date) / 7, 7)::INTEGER\n" +
               "      WHEN (SELECT period_type FROM params) = 'month' THEN ((EXTRACT(YEAR FROM " + col + ") - EXTRACT(YEAR FROM (SELECT start_date FROM params))) * 12 + EXTRACT(MONTH FROM " + col + ") - EXTRACT(MONTH FROM (SELECT start_date FROM params)))::INTEGER\n" +
               "      ELSE (EXTRACT(YEAR FROM " + col + ") - EXTRACT(YEAR FROM (SELECT start_date FROM params)))::INTEGER\n" +
               "    END";
    }

    private void appendSparklineCTEs(StringBuilder sql, String depenseUserCondition) {
        // ─── CTE: stock_sparkline_grouped ─────────────────────────────────────
        sql.append("stock_sparkline_grouped AS (\n");
        // Added stock per bucket, from AJOUT movements of the structure only; this series is not
        // narrowed by api object or product filters.
        sql.append("  SELECT ").append(periodKeyExpr("ms.create_at")).append(" AS period_key,\n");
        sql.append("         SUM(ms.quantite) AS total_qte_ajoute\n");
        sql.append("  FROM mouvement_stock ms\n");
        sql.append("  WHERE ms.delete_at IS NULL\n");
        sql.append("    AND ms.structure_id = (SELECT structure_id FROM params)\n");
        sql.append("    AND ms.create_at BETWEEN (SELECT start_date FROM params) AND (SELECT end_date FROM params)\n");
        sql.append("    AND ms.mouvement_type = 'AJOUT'\n");
        sql.append("  GROUP BY period_key\n");
        sql.append("),\n\n");

        // ─── CTE: depense_sparkline_grouped ───────────────────────────────────
        sql.append("depense_sparkline_grouped AS (\n");
        // Expense amounts per bucket; the appended user condition is the same one used by
        // depenses_total.
        sql.append("  SELECT ").append(periodKeyExpr("d.create_at")).append(" AS period_key,\n");
        sql.append("         SUM(d.somme_depense) AS total_depense\n");
        sql.append("  FROM depense d\n");
        sql.append("  WHERE d.delete_at IS NULL\n");
        sql.append("    AND d.structure_id = (SELECT structure_id FROM params)\n");
        sql.append("    AND d.create_at BETWEEN (SELECT start_date FROM params) AND (SELECT end_date FROM params)\n");
        sql.append(depenseUserCondition);
        sql.append("  GROUP BY period_key\n");
        sql.append("),\n\n");

        // ─── CTE: marge_sparkline_grouped ─────────────────────────────────────
        sql.append("marge_sparkline_grouped AS (\n");
        // fe_base carries only the invoice line's columns, so the invoice is joined again to
        // bucket margins by the invoice's creation time.
        sql.append("  SELECT ").append(periodKeyExpr("f.create_at")).append(" AS period_key,\n");
        sql.append("         SUM(fb.marge_unitaire_ht * fb.qte_selectionne) AS total_marge\n");
        sql.append("  FROM fe_base fb\n");
        sql.append("  JOIN factures_filtrees f ON f.id = fb.facture_id\n");
        sql.append("  WHERE f.create_at BETWEEN (SELECT start_date FROM params) AND (SELECT end_date FROM params)\n");
        sql.append("  GROUP BY period_key\n");
        sql.append("),\n\n");

        // ─── CTE: impaye_sparkline_grouped ────────────────────────────────────
        sql.append("impaye_sparkline_grouped AS (\n");
        sql.append("  SELECT ").append(periodKeyExpr("f.create_at")).append(" AS period_key,\n");
        // Same per-invoice unpaid calculation as impayes_total, split by bucket, so the
        // pre-aggregated transaction subquery is needed here for the same reason.
        sql.append("         SUM(f.montant_total - COALESCE(t.somme_transactions, 0)) AS total_impaye\n");
        sql.append("  FROM factures_filtrees f\n");
        sql.append("  LEFT JOIN (\n");
        sql.append("    SELECT t.facture_id, SUM(t.montant) AS somme_transactions\n");
        sql.append("    FROM transactions_filtrees t\n");
        sql.append("    GROUP BY t.facture_id\n");
        sql.append("  ) t ON t.facture_id = f.id\n");
        sql.append("  WHERE f.facture_status NOT IN ('OFFERT', 'DEGUSTATION')\n");
        sql.append("    AND f.create_at BETWEEN (SELECT start_date FROM params) AND (SELECT end_date FROM params)\n");
        sql.append("  GROUP BY period_key\n");
        sql.append("),\n\n");

        // ─── CTEs normalisés (0..100 par rapport au MAX) ──────────────────────
        appendNormalizedSparklineCTEs(sql);
    }

    /** CTEs qui normalisent chaque série à 0..100 par rapport à son MAX. */
    private void appendNormalizedSparklineCTEs(StringBuilder sql) {
        appendNormalized(sql, "sparkline_stock_normalized",    "stock_sparkline_grouped",   "total_qte_ajoute", "ssg");
        appendNormalized(sql, "sparkline_recette_normalized",  "factures_grouped",          "total_recettes",   "fg");
        appendNormalized(sql, "sparkline_depense_normalized",  "depense_sparkline_grouped", "total_depense",    "dsg");
        appendNormalized(sql, "sparkline_marge_normalized",    "marge_sparkline_grouped",   "total_marge",      "msg");
        appendNormalized(sql, "sparkline_impaye_normalized",   "impaye_sparkline_grouped",  "total_impaye",     "isg");
    }

    /**
     * Scales a series to 0–100 relative to its largest bucket. Example: buckets 200 and 50 and one
     * empty → 100, 25, 0. When the maximum is zero, negative or missing, every point is 0. With a
     * positive maximum, a negative bucket (possible for unpaid totals) gives a negative value.
     */
    private void appendNormalized(StringBuilder sql, String cteName, String sourceCte,
                                   String valueCol, String alias) {
        sql.append(cteName).append(" AS (\n");
        sql.append("  SELECT\n");
        sql.append("    p.period_index,\n");
        sql.append("    CASE\n");
        sql.append("      WHEN (SELECT COALESCE(MAX(").append(valueCol).append("), 0) FROM ").append(sourceCte).append(") > 0\n");
        sql.append("      THEN ROUND((COALESCE(").append(alias).append(".").append(valueCol)
                  .append(", 0)::numeric / NULLIF((SELECT MAX(").append(valueCol).append(") FROM ").append(sourceCte).append("), 0)) * 100)\n");
        sql.append("      ELSE 0\n");
        sql.append("    END::int AS normalized_value\n");
        sql.append("  FROM periods p\n");
        // Driving the join from periods gives exactly one row per bucket even where the source has
        // no data; COALESCE turns those gaps into 0.
        sql.append("  LEFT JOIN ").append(sourceCte).append(" ").append(alias).append(" ON ").append(alias).append(".period_key = p.period_index\n");
        sql.append("  ORDER BY p.period_index\n");
        sql.append("),\n\n");
    }

    /**
     * Disabled sparklines still return one zero per period, so the arrays keep expected_points
     * entries and the final SELECT's references stay valid.
     */
    private void appendDisabledSparklineCTEs(StringBuilder sql) {
        String[] names = {
            "sparkline_stock_normalized",
            "sparkline_recette_normalized",
            "sparkline_depense_normalized",
            "sparkline_marge_normalized",
            "sparkline_impaye_normalized"
        };
        for (String name : names) {
            sql.append(name).append(" AS (\n");
            sql.append("  SELECT p.period_index, 0::int AS normalized_value FROM periods p ORDER BY p.period_index\n");
            sql.append("),\n\n");
        }
    }

    /**
     * A single row of zeros so the final SELECT's change columns resolve when changes are off.
     */
    private void appendDisabledChangesCTE(StringBuilder sql) {
        sql.append("changes_calculated AS (\n");
        sql.append("  SELECT 0::numeric AS change_stock,\n");
        sql.append("         0::numeric AS change_recette,\n");
        sql.append("         0::numeric AS change_depense,\n");
        sql.append("         0::numeric AS change_marge,\n");
        sql.append("         0::numeric AS change_impaye\n");
        sql.append("),\n\n");
    }

    /** CTEs pour le calcul des évolutions vs période précédente. */
    private void addChangesCTEs(StringBuilder sql, String depenseUserCondition) {
        // previous_period_params
        sql.append("previous_period_params AS (\n");
        // The previous period has the same length and ends where the current one starts. Example:
        // a 10-day range compares with the 10 days just before it. BETWEEN is inclusive on both
        // sides, so a record stamped exactly at the start time falls in both periods.
        sql.append("  SELECT\n");
        sql.append("    (SELECT start_date FROM params) - ((SELECT end_date FROM params) - (SELECT start_date FROM params)) AS prev_start_date,\n");
        sql.append("    (SELECT start_date FROM params) AS prev_end_date,\n");
        sql.append("    (SELECT structure_id FROM params) AS structure_id\n");
        sql.append("),\n\n");

        // current_period_totals
        sql.append("current_period_totals AS (\n");
        // Current totals reuse the earlier clauses, so they follow the request's filters and
        // flags: depenses_total is 0 when expense stats are off. Only the stock total is computed
        // directly, from AJOUT movements in range.
        sql.append("  SELECT\n");
        sql.append("    COALESCE((SELECT SUM(ms.quantite) FROM mouvement_stock ms\n");
        sql.append("      WHERE ms.delete_at IS NULL\n");
        sql.append("        AND ms.structure_id = (SELECT structure_id FROM params)\n");
        sql.append("        AND ms.create_at BETWEEN (SELECT start_date FROM params) AND (SELECT end_date FROM params)\n");
        sql.append("        AND ms.mouvement_type = 'AJOUT'), 0) AS total_stock,\n");
        sql.append("    (SELECT chiffre_daffaire  FROM total_ventes)    AS total_recette,\n");
        sql.append("    (SELECT depenses          FROM depenses_total)   AS total_depense,\n");
        sql.append("    (SELECT marge_theorique   FROM marge_theorique)  AS total_marge,\n");
        sql.append("    (SELECT impaye_total      FROM impayes_total)    AS total_impaye\n");
        sql.append("),\n\n");

        // previous_period_totals
        sql.append("previous_period_totals AS (\n");
        sql.append("  SELECT\n");
        sql.append("    COALESCE((SELECT SUM(ms.quantite) FROM mouvement_stock ms\n");
        sql.append("      WHERE ms.delete_at IS NULL\n");
        sql.append("        AND ms.structure_id = (SELECT structure_id FROM previous_period_params)\n");
        sql.append("        AND ms.create_at BETWEEN (SELECT prev_start_date FROM previous_period_params) AND (SELECT prev_end_date FROM previous_period_params)\n");
        sql.append("        AND ms.mouvement_type = 'AJOUT'), 0) AS total_stock,\n");
        sql.append("    COALESCE((SELECT SUM(f.montant_total) FROM facture f\n");
        sql.append("      WHERE f.delete_at IS NULL\n");
        sql.append("        AND f.structure_id = (SELECT structure_id FROM previous_period_params)\n");
        sql.append("        AND f.api_objet_id = :apiObjetId\n");
        sql.append("        AND f.create_at BETWEEN (SELECT prev_start_date FROM previous_period_params) AND (SELECT prev_end_date FROM previous_period_params)), 0) AS total_recette,\n");
        sql.append("    COALESCE((SELECT SUM(d.somme_depense) FROM depense d\n");
        sql.append("      WHERE d.delete_at IS NULL\n");
        sql.append("        AND d.depense_state = 'VALIDE'\n");
        sql.append("        AND d.structure_id = (SELECT structure_id FROM previous_period_params)\n");
        sql.append("        AND d.api_objet_id = :apiObjetId\n");
        sql.append("        AND d.create_at BETWEEN (SELECT prev_start_date FROM previous_period_params) AND (SELECT prev_end_date FROM previous_period_params)\n");
        sql.append(depenseUserCondition);
        sql.append("      ), 0) AS total_depense,\n");
        // Recomputes the fe_base margin formula inline because fe_base is tied to the current
        // factures_filtrees; it uses today's structure VAT through structure_tva.
        sql.append("    COALESCE((SELECT SUM(\n");
        sql.append("      (\n");
        sql.append("        CASE WHEN fe.costum_prix IS NOT NULL THEN fe.costum_prix\n");
        sql.append("             ELSE COALESCE(fe.prix, 0) * (1 + (COALESCE(fe.marge_produit, 0) + COALESCE(fe.tva_vente, stv_prev.tva)) / 100.0)\n");
        sql.append("        END\n");
        sql.append("        / NULLIF(1 + COALESCE(fe.tva_vente, stv_prev.tva) / 100.0, 0)\n");
        sql.append("        - COALESCE(fe.prix, 0) - COALESCE(fe.remise_prix, 0)\n");
        sql.append("      ) * fe.qte_selectionne\n");
        sql.append("    ) FROM facture_equipement fe\n");
        sql.append("    JOIN facture f ON f.id = fe.facture_id\n");
        sql.append("    CROSS JOIN structure_tva stv_prev\n");
        sql.append("    WHERE fe.delete_at IS NULL\n");
        sql.append("      AND fe.parent_facture_equipement_id IS NULL\n");
        sql.append("      AND f.delete_at IS NULL\n");
        sql.append("      AND fe.structure_id = (SELECT structure_id FROM previous_period_params)\n");
        sql.append("      AND fe.api_objet_id = :apiObjetId\n");
        sql.append("      AND f.create_at BETWEEN (SELECT prev_start_date FROM previous_period_params) AND (SELECT prev_end_date FROM previous_period_params)), 0) AS total_marge,\n");
        // Unpaid total for the previous period, using only transactions created inside that period
        // and leaving out free and tasting invoices.
        sql.append("    COALESCE((SELECT SUM(f.montant_total - COALESCE(t.somme_transactions, 0))\n");
        sql.append("      FROM facture f\n");
        sql.append("      LEFT JOIN (\n");
        sql.append("        SELECT t.facture_id, SUM(t.montant) AS somme_transactions\n");
        sql.append("        FROM transaction t\n");
        sql.append("        WHERE t.delete_at IS NULL\n");
        sql.append("          AND t.structure_id = :structureId\n");
        sql.append("          AND t.api_objet_id = :apiObjetId\n");
        sql.append("          AND t.create_at BETWEEN (SELECT prev_start_date FROM previous_period_params) AND (SELECT prev_end_date FROM previous_period_params)\n");
        sql.append("        GROUP BY t.facture_id\n");
        sql.append("      ) t ON t.facture_id = f.id\n");
        sql.append("      WHERE f.delete_at IS NULL\n");
        sql.append("        AND f.structure_id = (SELECT structure_id FROM previous_period_params)\n");
        sql.append("        AND f.api_objet_id = :apiObjetId\n");
        sql.append("        AND f.create_at BETWEEN (SELECT prev_start_date FROM previous_period_params) AND (SELECT prev_end_date FROM previous_period_params)\n");
        sql.append("        AND f.facture_status NOT IN ('OFFERT', 'DEGUSTATION')), 0) AS total_impaye\n");
        sql.append("),\n\n");

        // changes_calculated
        sql.append("changes_calculated AS (\n");
        sql.append("  SELECT\n");
        appendChangeExpr(sql, "change_stock",   "total_stock");
        appendChangeExpr(sql, "change_recette", "total_recette");
        appendChangeExpr(sql, "change_depense", "total_depense");
        appendChangeExpr(sql, "change_marge",   "total_marge");
        appendChangeExprLast(sql, "change_impaye", "total_impaye");
        sql.append("),\n\n");
    }

    /**
     * Percentage change against the previous period. Example: previous 200, current 250 → (250 −
     * 200) / 200 × 100 = 25. When the previous total is zero or negative the change is reported as
     * 0. This variant ends with a comma, so appendChangeExprLast must write the final column.
     */
    private void appendChangeExpr(StringBuilder sql, String alias, String field) {
        sql.append("    CASE WHEN (SELECT ").append(field).append(" FROM previous_period_totals) > 0\n");
        sql.append("         THEN ((SELECT ").append(field).append(" FROM current_period_totals) - (SELECT ").append(field).append(" FROM previous_period_totals))\n");
        sql.append("              / (SELECT ").append(field).append(" FROM previous_period_totals) * 100\n");
        sql.append("         ELSE 0 END AS ").append(alias).append(",\n");
    }

    /**
     * Same expression without the trailing comma, so the select list of changes_calculated ends
     * correctly.
     */
    private void appendChangeExprLast(StringBuilder sql, String alias, String field) {
        sql.append("    CASE WHEN (SELECT ").append(field).append(" FROM previous_period_totals) > 0\n");
        sql.append("         THEN ((SELECT ").append(field).append(" FROM current_period_totals) - (SELECT ").append(field).append(" FROM previous_period_totals))\n");
        sql.append("              / (SELECT ").append(field).append(" FROM previous_period_totals) * 100\n");
        sql.append("         ELSE 0 END AS ").append(alias).append("\n");
    }

    // ==================== CTEs: LISTES ====================
    private void appendFactureEquipementListCTE(StringBuilder sql, FinancialStatsRequest request) {
        // List clauses use Boolean.TRUE.equals, so a null include flag leaves the list out. LIMIT
        // 0 keeps the clause valid but empty. json_agg over no rows gives NULL, which the mapper
        // turns into an empty list. The inner join to equipement drops lines whose equipment row
        // does not exist.
        boolean include = Boolean.TRUE.equals(request.getIncludeFactureEquipements());
        sql.append("facture_equipement_list AS (\n");
        sql.append("  SELECT fb.*, e.name, e.category, e.fourniseur_id, e.code_bar, e.prix_promotion, e.equipement_type\n");
        sql.append("  FROM fe_base fb\n");
        sql.append("  JOIN equipement e ON e.id = fb.equipement_id\n");
        sql.append("  ").append(include ? "" : "LIMIT 0").append("\n");
        sql.append("),\n\n");
    }

    private void appendFacturesListCTE(StringBuilder sql, FinancialStatsRequest request) {
        // Returns the filtered invoices unchanged; the mapper later splits them by status into
        // sale, free and tasting lists.
        boolean include = Boolean.TRUE.equals(request.getIncludeFactures());
        sql.append("factures_list AS (\n");
        sql.append("  SELECT f.* FROM factures_filtrees f\n");
        sql.append("  ").append(include ? "" : "LIMIT 0").append("\n");
        sql.append("),\n\n");
    }

    private void appendDepenseListCTE(StringBuilder sql, FinancialStatsRequest request, String depenseUserCondition) {
        // Same selection as depenses_total, so the list and the total agree whenever expense stats
        // are on.
        boolean include = Boolean.TRUE.equals(request.getIncludeDepenses());
        sql.append("depense_list AS (\n");
        sql.append("  SELECT d.* FROM depense d\n");
        sql.append("  WHERE d.depense_state = 'VALIDE'\n");
        sql.append("    AND d.delete_at IS NULL\n");
        sql.append("    AND d.api_objet_id = :apiObjetId\n");
        sql.append("    AND d.structure_id = :structureId\n");
        sql.append("    AND d.create_at BETWEEN :startDate AND :endDate\n");
        sql.append(depenseUserCondition);
        sql.append("  ").append(include ? "" : "LIMIT 0").append("\n");
        sql.append("),\n\n");
    }

    private void appendFondsDeCaisseListCTE(StringBuilder sql, FinancialStatsRequest request, String fondCaisseUserCondition) {
        // Same selection as fonds_de_caisse, so the listed entries add up to fond_de_caisse.
        boolean include = Boolean.TRUE.equals(request.getIncludeFondsCaisse());
        sql.append("fonds_de_caisse_list AS (\n");
        sql.append("  SELECT fc.* FROM fond_caisse fc\n");
        sql.append("  WHERE fc.delete_at IS NULL\n");
        sql.append("    AND fc.api_objet_id = :apiObjetId\n");
        sql.append("    AND fc.structure_id = :structureId\n");
        sql.append("    AND fc.create_at BETWEEN :startDate AND :endDate\n");
        if (!fondCaisseUserCondition.isEmpty()) {
            sql.append(fondCaisseUserCondition);
        }
        sql.append("  ").append(include ? "" : "LIMIT 0").append("\n");
        sql.append("),\n\n");
    }

    private void appendTransactionsListCTE(StringBuilder sql, FinancialStatsRequest request) {
        boolean include = Boolean.TRUE.equals(request.getIncludeTransactions());
        sql.append("transactions_list AS (\n");
        sql.append("  SELECT t.* FROM transactions_filtrees t\n");
        sql.append("  ").append(include ? "" : "LIMIT 0").append("\n");
        sql.append("),\n\n");
    }

    private void appendBonCommandeListCTE(StringBuilder sql, FinancialStatsRequest request) {
        boolean include = Boolean.TRUE.equals(request.getIncludeBonCommande());
        sql.append("bon_commande_list AS (\n");
        sql.append("  SELECT b.* FROM bon_commande b\n");
        sql.append("  WHERE b.delete_at IS NULL\n");
        sql.append("    AND b.api_objet_id = :apiObjetId\n");
        sql.append("    AND b.commande_status = 'TERMINE'\n");
        sql.append("    AND b.structure_id = :structureId\n");
        sql.append("    AND b.create_at BETWEEN :startDate AND :endDate\n");
        sql.append("  ").append(include ? "" : "LIMIT 0").append("\n");
        sql.append("),\n\n");
    }

    private void appendBonPaymentListCTE(StringBuilder sql, FinancialStatsRequest request) {
        boolean include = Boolean.TRUE.equals(request.getIncludeBonPayment());
        sql.append("bon_payment_list AS (\n");
        sql.append("  SELECT b.* FROM bon_payment b\n");
        sql.append("  WHERE b.delete_at IS NULL\n");
        sql.append("    AND b.api_objet_id = :apiObjetId\n");
        sql.append("    AND b.structure_id = :structureId\n");
        sql.append("    AND b.create_at BETWEEN :startDate AND :endDate\n");
        sql.append("  ").append(include ? "" : "LIMIT 0").append("\n");
        sql.append("),\n\n");
    }

    /**
     * Invoice lines sold at a custom price that is non-zero and different from the computed TTC
     * price, with both prices side by side. The facture_id column carries the line's own id
     * (fb.id), and the invoice reference comes from the joined invoice. This is the last WITH
     * clause, so it closes without a comma.
     */
    private void appendProduitModifPrixListCTE(StringBuilder sql, FinancialStatsRequest request) {
        boolean include = Boolean.TRUE.equals(request.getIncludeProduitsModifPrix());
        sql.append("produit_modif_prix_list AS (\n");
        sql.append("  SELECT\n");
        sql.append("    fb.equipement_id AS equipement_id,\n");
        sql.append("    fb.id AS facture_id,\n");
        sql.append("    COALESCE(e.code_bar, fb.code_bar) AS reference_produit,\n");
        sql.append("    COALESCE(e.name, fb.name) AS nom,\n");
        sql.append("    COALESCE(e.category, fb.category) AS categorie,\n");
        sql.append("    COALESCE(e.fourniseur_id, fb.fourniseur_id) AS fourniseur,\n");
        sql.append("    f.reference AS facture_ref,\n");
        sql.append("    fb.qte_selectionne AS quantite,\n");
        sql.append("    COALESCE(fb.prix, 0) * (1 + (COALESCE(fb.marge_produit, 0) + fb.tva_effective) / 100.0) AS prix_u_reel,\n");
        sql.append("    fb.costum_prix AS prix_u_theorique,\n");
        sql.append("    COALESCE(e.equipement_type, fb.equipement_type) AS equipement_type\n");
        sql.append("  FROM fe_base fb\n");
        sql.append("  LEFT JOIN equipement e ON e.id = fb.equipement_id AND e.delete_at IS NULL\n");
        sql.append("  JOIN factures_filtrees f ON f.id = fb.facture_id\n");
        sql.append("  WHERE fb.costum_prix IS NOT NULL\n");
        sql.append("    AND fb.costum_prix != 0\n");
        sql.append("    AND ABS(fb.costum_prix - (COALESCE(fb.prix, 0) * (1 + (COALESCE(fb.marge_produit, 0) + fb.tva_effective) / 100.0))) > 0\n");
        sql.append("  ").append(include ? "" : "LIMIT 0").append("\n");
        sql.append(")\n\n");
    }

    // ==================== SELECT FINAL ====================
    private void addFinalSelect(StringBuilder sql, FinancialStatsRequest request) {
        // A SELECT with no FROM clause: every column is a scalar subquery over a single-row clause
        // or a JSON aggregate. Columns must stay in the order the mapper reads them. en_caisse =
        // collected sales + cash float − expenses: 1000 + 200 − 150 = 1050.
        sql.append("SELECT\n");
        sql.append("  (SELECT stock_amount             FROM stock_stats)            AS stock_amount,\n");
        sql.append("  (SELECT stock_merchandise_amount FROM stock_stats)            AS stock_merchandise_amount,\n");
        sql.append("  (SELECT total_margin             FROM stock_stats)            AS total_margin,\n");
        sql.append("  (SELECT qte_articles             FROM stock_stats)            AS qte_articles,\n");
        sql.append("  (SELECT nbr_designation          FROM stock_stats)            AS nbr_designation,\n");
        sql.append("  (SELECT stock_normal             FROM stock_stats)            AS stock_normal,\n");
        sql.append("  (SELECT alert_stock              FROM stock_stats)            AS alert_stock,\n");
        sql.append("  (SELECT rupture_stock            FROM stock_stats)            AS rupture_stock,\n");
        sql.append("  (SELECT total_transactions       FROM total_transactions)     AS total_transactions,\n");
        sql.append("  ((SELECT total_transactions FROM total_transactions)\n");
        sql.append("   + (SELECT fond_de_caisse FROM fonds_de_caisse)\n");
        sql.append("   - (SELECT depenses       FROM depenses_total))               AS en_caisse,\n");
        sql.append("  (SELECT chiffre_daffaire         FROM total_ventes)           AS chiffre_daffaire,\n");
        // Tax to deduct is each invoice's TTC total minus its HT total, with missing amounts
        // treated as 0.
        sql.append("  (SELECT COALESCE(SUM(COALESCE(f.montant_total,0) - COALESCE(f.montant_total_ht,0)),0)\n");
        sql.append("   FROM factures_filtrees f)                                    AS taxe_a_deduire_recette,\n");
        sql.append("  (SELECT reglement                FROM reglement_hors_intervalle) AS reglement,\n");
        sql.append("  (SELECT depenses                 FROM depenses_total)         AS depenses,\n");
        sql.append("  (SELECT fond_de_caisse           FROM fonds_de_caisse)        AS fond_de_caisse,\n");
        sql.append("  (SELECT remise_total             FROM remise_total)           AS remise_total,\n");
        sql.append("  (SELECT impaye_total             FROM impayes_total)          AS impaye_total,\n");
        sql.append("  (SELECT marge_theorique          FROM marge_theorique)        AS marge_theorique,\n");
        // Observed margin = HT sales − purchase cost − expenses − unpaid: 5000 − 3000 − 400 − 300
        // = 1300.
        sql.append("  ((SELECT total_ht_vente_produit_sortie FROM total_ht_vente_produit_sortie)\n");
        sql.append("   - (SELECT total_achat_produit_sortie  FROM total_achat_produit_sortie)\n");
        sql.append("   - (SELECT depenses              FROM depenses_total)\n");
        sql.append("   - (SELECT impaye_total          FROM impayes_total))         AS marge_observe,\n");
        sql.append("  (SELECT offert                   FROM offert_total)           AS offert,\n");
        sql.append("  (SELECT degustation              FROM degustation_total)      AS degustation,\n");
        sql.append("  (SELECT modif_prix               FROM modif_prix_total)       AS modif_prix,\n");
        sql.append("  (SELECT total_ht_vente_produit_sortie FROM total_ht_vente_produit_sortie) AS total_vente_produit_sortie,\n");
        sql.append("  (SELECT total_versement          FROM total_rapport_vente)    AS total_versement,\n");
        sql.append("  (SELECT total_achat_produit_sortie FROM total_achat_produit_sortie)        AS total_achat_produit_sortie,\n");
        sql.append("  (SELECT deja_perime              FROM stats_peremption)       AS deja_perime,\n");
        sql.append("  (SELECT encour_de_permemtion     FROM stats_peremption)       AS encour_de_permemtion,\n");
        sql.append("  (SELECT encor_bien               FROM stats_peremption)       AS encor_bien,\n");
        // json_object_agg over no rows yields NULL, which the mapper replaces with an empty map.
        sql.append("  (SELECT json_object_agg(pts.payement_type, pts.total) FROM payement_type_summary pts) AS payement_type_stats,\n");
        sql.append("  (SELECT json_agg(json_build_object(\n");
        sql.append("    'id', drv.id,\n");
        sql.append("    'date_ouverture_caisse', drv.date_ouverture_caisse,\n");
        sql.append("    'date_fermeture_caisse', drv.date_fermeture_caisse,\n");
        sql.append("    'montant_reel_caisse',   drv.montant_reel_caisse,\n");
        sql.append("    'montant_caisse',        drv.montant_caisse,\n");
        sql.append("    'file_url',              drv.file_url\n");
        sql.append("  )) FROM dernier_rapport_vente drv) AS derniers_rapports,\n");
        sql.append("  (SELECT json_agg(to_json(ppv)) FROM produits_plus_vendus    ppv) AS top_produits_vendus,\n");
        sql.append("  (SELECT json_agg(to_json(ppr)) FROM produits_plus_rentables ppr) AS top_produits_rentables,\n");
        sql.append("  (SELECT json_agg(to_json(ps))  FROM produit_stats           ps)  AS produit_stats,\n");
        sql.append("  (SELECT period_type   FROM params)  AS period_type,\n");
        sql.append("  (SELECT COUNT(*)      FROM periods) AS expected_points,\n");
        // COALESCE guarantees a JSON array even if the normalized clause returned no rows.
        sql.append("  COALESCE((SELECT json_agg(ssn.normalized_value ORDER BY ssn.period_index) FROM sparkline_stock_normalized   ssn), '[]'::json) AS sparkline_stock_data,\n");
        sql.append("  COALESCE((SELECT json_agg(srn.normalized_value ORDER BY srn.period_index) FROM sparkline_recette_normalized srn), '[]'::json) AS sparkline_recette_data,\n");
        sql.append("  COALESCE((SELECT json_agg(sdn.normalized_value ORDER BY sdn.period_index) FROM sparkline_depense_normalized sdn), '[]'::json) AS sparkline_depense_data,\n");
        sql.append("  COALESCE((SELECT json_agg(smn.normalized_value ORDER BY smn.period_index) FROM sparkline_marge_normalized   smn), '[]'::json) AS sparkline_marge_data,\n");
        sql.append("  COALESCE((SELECT json_agg(sin.normalized_value ORDER BY sin.period_index) FROM sparkline_impaye_normalized  sin), '[]'::json) AS sparkline_impaye_data,\n");
        sql.append("  (SELECT change_stock   FROM changes_calculated) AS change_stock,\n");
        sql.append("  (SELECT change_recette FROM changes_calculated) AS change_recette,\n");
        sql.append("  (SELECT change_depense FROM changes_calculated) AS change_depense,\n");
        sql.append("  (SELECT change_marge   FROM changes_calculated) AS change_marge,\n");
        sql.append("  (SELECT change_impaye  FROM changes_calculated) AS change_impaye,\n");
        sql.append("  (SELECT total_recouvrement FROM total_recouvrement)           AS total_recouvrement,\n");
        sql.append("  COALESCE((SELECT json_agg(json_build_object(\n");
        sql.append("    'receiver_name',              rl.receiver_name,\n");
        sql.append("    'no_facture',                 rl.no_facture,\n");
        sql.append("    'montant_total_recouvrement', rl.montant_total_recouvrement\n");
        sql.append("  )) FROM recouvrement_list rl), '[]'::json)                   AS recouvrement_list,\n");
        sql.append("  (SELECT json_agg(to_json(fel)) FROM facture_equipement_list fel) AS facture_equipements_list,\n");
        sql.append("  (SELECT json_agg(to_json(fl))  FROM factures_list           fl)  AS factures_list,\n");
        sql.append("  (SELECT json_agg(to_json(dl))  FROM depense_list            dl)  AS depenses_list,\n");
        sql.append("  (SELECT json_agg(to_json(fcl)) FROM fonds_de_caisse_list    fcl) AS fonds_caisse_list,\n");
        sql.append("  (SELECT json_agg(to_json(pmp)) FROM produit_modif_prix_list pmp) AS produits_modif_list\n");
    }

    // ==================== MAPPER ====================
    private FinancialStatsDatas mapResultToFinancialStatsDatas(Object[] row, FinancialStatsRequest request) {
        // Reads columns strictly by position with one running index. Adding, removing or
        // reordering a column in addFinalSelect requires the same change here, or every later
        // field shifts to the wrong value.
        FinancialStatsDatas result = new FinancialStatsDatas();
        int i = 0;
        result.setStockAmount(getDoubleValue(row[i++]));
        result.setStockMerchandiseAmount(getDoubleValue(row[i++]));
        result.setTotalMargin(getDoubleValue(row[i++]));
        result.setQteArticles(getDoubleValue(row[i++]));
        result.setNbrDesignation(getIntValue(row[i++]));
        result.setStockNormal(getIntValue(row[i++]));
        result.setAlertStock(getIntValue(row[i++]));
        result.setRuptureStock(getIntValue(row[i++]));
        result.setTotalTransactions(getDoubleValue(row[i++]));
        result.setRecetteTotal(result.getTotalTransactions()); // Utiliser total_transactions au lieu de chiffre_daffaire
        result.setEnCaisse(getDoubleValue(row[i++]));
        result.setChiffreDaffaire(getDoubleValue(row[i++]));
        result.setTaxeADeduireRecette(getDoubleValue(row[i++]));
        // totalVente mirrors the gross invoice total, while recetteTotal above mirrors collected
        // transactions.
        result.setTotalVente(result.getChiffreDaffaire());
        result.setReglement(getDoubleValue(row[i++]));
        result.setDepenses(getDoubleValue(row[i++]));
        result.setFondDeCaisse(getDoubleValue(row[i++]));
        result.setRemiseTotal(getDoubleValue(row[i++]));
        result.setImpayeTotal(getDoubleValue(row[i++]));
        result.setMargeTheorique(getDoubleValue(row[i++]));
        result.setMargeObserve(getDoubleValue(row[i++]));
        result.setOffert(getDoubleValue(row[i++]));
        result.setDegustation(getDoubleValue(row[i++]));
        result.setModifPrix(getDoubleValue(row[i++]));
        result.setTotalVenteProduitSortie(getDoubleValue(row[i++]));
        result.setTotalVersement(getDoubleValue(row[i++]));
        result.setTotalAchatProduitSortie(getDoubleValue(row[i++]));
        result.setDejaPerime(getDoubleValue(row[i++]));
        result.setEncourDePermemtion(getDoubleValue(row[i++]));
        result.setEncorBien(getDoubleValue(row[i++]));

        Object ptStats = row[i++];
        // A NULL aggregate means no payments in range and becomes an empty map rather than null.
        result.setPayementTypeStats(ptStats != null ? parseJsonToMap(ptStats) : new HashMap<>());

        Object rapports = row[i++];
        result.setDerniersRapports(rapports != null ? parseJsonToRapportVenteList(rapports) : new ArrayList<>());

        Object topVendus = row[i++];
        // Product tables are kept only when includeFactureEquipements is TRUE, even if the query
        // computed them; a request that leaves that flag null gets empty top-product lists.
        result.setProduitLePlusVenduList(topVendus != null && Boolean.TRUE.equals(request.getIncludeFactureEquipements()) ? parseJsonToProduitStatsList(topVendus) : new ArrayList<>());

        Object topRentables = row[i++];
        result.setProduitLePlusRentableList(topRentables != null && Boolean.TRUE.equals(request.getIncludeFactureEquipements()) ? parseJsonToProduitStatsList(topRentables) : new ArrayList<>());

        Object prodStats = row[i++];
        result.setProduitStatsList(prodStats != null && Boolean.TRUE.equals(request.getIncludeFactureEquipements()) ? parseJsonToProduitStatsList(prodStats) : new ArrayList<>());

        Object pt = row[i++];
        // Falls back to "month", the same default used by createEmptyFinancialStatsDatas.
        result.setPeriodType(pt != null ? pt.toString() : "month");
        result.setExpectedPoints(getIntValue(row[i++]));
        // Each sparkline column is a JSON array of integers ordered by period index.
        result.setSparklineStockData(parseJsonToIntegerList(row[i++]));
        result.setSparklineRecetteData(parseJsonToIntegerList(row[i++]));
        result.setSparklineDepenseData(parseJsonToIntegerList(row[i++]));
        result.setSparklineMargeData(parseJsonToIntegerList(row[i++]));
        result.setSparklineImpayeData(parseJsonToIntegerList(row[i++]));
        result.setChangeStock(getDoubleValue(row[i++]));
        result.setChangeRecette(getDoubleValue(row[i++]));
        result.setChangeDepense(getDoubleValue(row[i++]));
        result.setChangeMarge(getDoubleValue(row[i++]));
        result.setChangeImpaye(getDoubleValue(row[i++]));

        // total_recouvrement
        result.setTotalRecouvrement(getDoubleValue(row[i++]));

        // recouvrement_list
        Object recouvrementListObj = row[i++];
        // The list is returned only when includeRecouvrement is explicitly TRUE, though
        // total_recouvrement above is computed whenever the flag is null or true.
        result.setRecouvrementList(recouvrementListObj != null && Boolean.TRUE.equals(request.getIncludeRecouvrement()) ? parseJsonToRecouvrementList(recouvrementListObj) : new ArrayList<>());

        // facture_equipement_list
        Object felList = row[i++];
        result.setFactureEquipementsList(felList != null && Boolean.TRUE.equals(request.getIncludeFactureEquipements()) ? parseJsonToFactureEquipementList(felList) : new ArrayList<>());

        // facture_list
        Object fList = row[i++];
        // One parse of the invoice list feeds three outputs split by status: regular sales, free
        // invoices and tasting invoices.
        if (fList != null && Boolean.TRUE.equals(request.getIncludeFactures())) {
            List<Facture> all = parseJsonToFactureList(fList);
            result.setFacturesList(all.stream().filter(f -> f.getFactureStatus() != FactureStatus.OFFERT && f.getFactureStatus() != FactureStatus.DEGUSTATION).collect(Collectors.toList()));
            result.setFacturesOfferList(all.stream().filter(f -> f.getFactureStatus() == FactureStatus.OFFERT).collect(Collectors.toList()));
            result.setFacturesDegustationList(all.stream().filter(f -> f.getFactureStatus() == FactureStatus.DEGUSTATION).collect(Collectors.toList()));
        } else {
            result.setFacturesList(new ArrayList<>());
            result.setFacturesOfferList(new ArrayList<>());
            result.setFacturesDegustationList(new ArrayList<>());
        }

        // depense_list
        Object dList = row[i++];
        // Returned only when includeDepenses is TRUE.
        result.setDepensesList(dList != null && Boolean.TRUE.equals(request.getIncludeDepenses()) ? parseJsonToDepenseList(dList) : new ArrayList<>());

        // fonds_caisse_list
        Object fcList = row[i++];
        // Returned only when includeFondsCaisse is TRUE.
        result.setFondCaisseList(fcList != null && Boolean.TRUE.equals(request.getIncludeFondsCaisse()) ? parseJsonToFondCaisseList(fcList) : new ArrayList<>());

        // produits_modif_list
        Object pmpList = row[i++];
        // Custom-price lines are parsed straight into ProduitStats by the generic list parser.
        result.setProduitsModifList(pmpList != null && Boolean.TRUE.equals(request.getIncludeProduitsModifPrix()) ? parseJsonToProduitModifPrixList(pmpList) : new ArrayList<>());

        // Defaults for fields not in query
        result.setRapportFullMode(Boolean.TRUE.equals(request.getIncludeFactures()) || Boolean.TRUE.equals(request.getIncludeFactureEquipements()) || Boolean.TRUE.equals(request.getIncludeDepenses()) || Boolean.TRUE.equals(request.getIncludeFondsCaisse()));
        result.setAsFourniseur(false);
        // Because the three expiry columns add up to each product's floored stock, this total
        // equals the summed non-negative stock of the products considered, for example 5 + 12 + 13
        // = 30.
        result.setTotalPeremption(result.getDejaPerime() + result.getEncourDePermemtion() + result.getEncorBien());
        result.setBonCommande(0.0);
        result.setTransactionList(new ArrayList<>());
        result.setBonPaymentList(new ArrayList<>());
        result.setProduitRemiseStatsList(new ArrayList<>());
        result.setProduitStatsListFourniseur(new ArrayList<>());

        return result;
    }

    // ==================== HELPERS ====================
    private void setQueryParameters(Query query, FinancialStatsRequest request) {
        // Binds the four parameters every generated query uses. Binding a name the SQL does not
        // contain, or leaving a placeholder unbound, makes JPA reject the query, so each optional
        // binding below follows the same test as the builder that emits the placeholder.
        query.setParameter("structureId", request.getStructureId());
        query.setParameter("startDate", request.getStartDate());
        query.setParameter("endDate",   request.getEndDate());
        query.setParameter("apiObjetId", request.getApiObjetId() != null ? request.getApiObjetId() : "");
        if (hasFactureSearch(request)) {
            // Lowercased, trimmed and wrapped in % for a substring match: " Fac-12 " becomes
            // "%fac-12%".
            query.setParameter("factureFilter", "%" + request.getFilter().toLowerCase().trim() + "%");
        }

        // Category and department conditions are written only into the enabled stock and expiry
        // clauses, so their parameters are bound only when one of those is on.
        boolean equipementFiltersUsed = isEnabled(request.getComputeStockStats()) || isEnabled(request.getComputePeremptionStats());
        List<String> categoryIds = nonEmptyIds(request.getSelectedCategoryIds());
        if (equipementFiltersUsed && !categoryIds.isEmpty()) query.setParameter("categoryIds", categoryIds);
        List<String> departementIds = nonEmptyIds(request.getSelectedDepartementIds());
        if (equipementFiltersUsed && !departementIds.isEmpty()) query.setParameter("departementIds", departementIds);

        List<String> userIds = nonEmptyIds(request.getSelectedUserIds());
        // userIds appears in the advanced invoice conditions and the cash-float condition, both
        // emitted whenever the list has a non-empty id.
        if (!userIds.isEmpty()) query.setParameter("userIds", userIds);
        // Expense filtering uses non-blank ids, like buildDepenseUserCondition. A selection of
        // only " " therefore binds userIds but not depenseUserIds.
        List<String> depenseUserIds = nonBlankIds(request.getSelectedUserIds());
        if (isEnabled(request.getComputeDepenseStats()) && !depenseUserIds.isEmpty()) query.setParameter("depenseUserIds", depenseUserIds);

        List<String> clientIds = nonEmptyIds(request.getSelectedClientIds());
        if (!clientIds.isEmpty()) query.setParameter("clientIds", clientIds);
        List<String> fournisseurIds = nonEmptyIds(request.getSelectedFournisseurIds());
        if (!fournisseurIds.isEmpty()) query.setParameter("fournisseurIds", fournisseurIds);

        // The index counts every option group, bound or not, exactly as
        // buildAdvancedFilterConditions numbers them, so typeFilter2 names the same group in the
        // SQL and here. Only groups whose id names facture status, delivery status or payment type
        // get a placeholder on the invoice table.
        if (request.getTypeFilterOptions() != null) {
            int index = 0;
            for (TypeFilterOptionDTO typeFilter : request.getTypeFilterOptions()) {
                String param = "typeFilter" + index++;
                List<String> selectedIds = selectedOptionIds(typeFilter);
                String fid = typeFilter.getId();
                if (!selectedIds.isEmpty() && fid != null
                        && (fid.contains("FactureStatus") || fid.contains("DeliveryStatus") || fid.contains("PayementType"))) {
                    query.setParameter(param, selectedIds);
                }
            }
        }
    }

    /**
     * Drops null and empty strings but keeps whitespace-only ids: ["a", "", " "] → ["a", " "].
     */
    private List<String> nonEmptyIds(Collection<String> ids) {
        if (ids == null) return new ArrayList<>();
        return ids.stream().filter(id -> id != null && !id.isEmpty()).collect(Collectors.toList());
    }

    /**
     * Also drops whitespace-only ids: ["a", "", " "] → ["a"].
     */
    private List<String> nonBlankIds(Collection<String> ids) {
        if (ids == null) return new ArrayList<>();
        return ids.stream().filter(id -> id != null && !id.isBlank()).collect(Collectors.toList());
    }

    /**
     * Ids of the options explicitly marked selected, skipping options without an id; an empty
     * result means the group adds no condition.
     */
    private List<String> selectedOptionIds(TypeFilterOptionDTO typeFilter) {
        return typeFilter.getOptions().stream()
                .filter(opt -> Boolean.TRUE.equals(opt.getSelected()))
                .map(FilterOptionDTO::getId)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * A search made only of whitespace counts as no search, so no condition and no factureFilter
     * binding are produced.
     */
    private boolean hasFactureSearch(FinancialStatsRequest request) {
        return request.getFilter() != null && !request.getFilter().trim().isEmpty();
    }

    /**
     * Matches the search text against the invoice reference, number, promo code and description,
     * the client's full name, the seller's first and last name, or the amount printed with two
     * decimals. Example: montant_total 1234.5 prints as "1234.50", so "234.5" matches. The FM
     * prefix strips the padding to_char would otherwise add.
     */
    private String buildFactureSearchCondition(String alias, FinancialStatsRequest request) {
        if (!hasFactureSearch(request)) return "";
        return "    AND (" +
                "LOWER(COALESCE(" + alias + ".reference, '')) LIKE :factureFilter OR " +
                "LOWER(COALESCE(" + alias + ".no_facture, '')) LIKE :factureFilter OR " +
                "LOWER(COALESCE(" + alias + ".code_promo, '')) LIKE :factureFilter OR " +
                "LOWER(COALESCE(" + alias + ".recette_description, '')) LIKE :factureFilter OR " +
                "EXISTS (SELECT 1 FROM client c WHERE c.id = " + alias + ".client_id AND LOWER(COALESCE(c.nom_complet, '')) LIKE :factureFilter) OR " +
                "EXISTS (SELECT 1 FROM user_account u WHERE u.id = " + alias + ".vendeur_id AND LOWER(CONCAT(COALESCE(u.first_name, ''), ' ', COALESCE(u.last_name, ''))) LIKE :factureFilter) OR " +
                "to_char(" + alias + ".montant_total, 'FM999999999999990.00') LIKE :factureFilter" +
                ")\n";
    }

    /**
     * No indentation or newline here; the stock and expiry builders add both. The id list is
     * expanded into the IN clause by the JPA provider.
     */
    private String buildCategoryCondition(FinancialStatsRequest request) {
        return nonEmptyIds(request.getSelectedCategoryIds()).isEmpty() ? "" : "AND e.category IN (:categoryIds)";
    }

    private String buildDepartementCondition(FinancialStatsRequest request) {
        // && is the PostgreSQL array-overlap operator: a product matches when any of its
        // departments is among the selected ones.
        return nonEmptyIds(request.getSelectedDepartementIds()).isEmpty() ? "" : "AND e.departement_list && ARRAY[:departementIds]::text[]";
    }

    /**
     * Ends with a newline because it is appended directly before the closing parenthesis of the
     * cash-float clauses.
     */
    private String buildFondCaisseUserCondition(FinancialStatsRequest request) {
        return nonEmptyIds(request.getSelectedUserIds()).isEmpty() ? "" : "    AND fc.vendeur_id IN (:userIds)\n";
    }

    /**
     * The alias lets the same condition serve every clause that reads the depense table as d.
     */
    private String buildDepenseUserCondition(FinancialStatsRequest request, String tableAlias) {
        return nonBlankIds(request.getSelectedUserIds()).isEmpty() ? ""
                : "    AND " + tableAlias + ".needed_by_account_id IN (:depenseUserIds)\n";
    }

    /**
     * Builds the optional WHERE fragments for invoice-like rows, each starting with AND and joined
     * by single spaces. The tableType "depense" switches the user column and enables the
     * expense-state filter, while "facture" enables the payment-type filter. Group numbering must
     * match setQueryParameters, which binds typeFilterN by the same counter.
     */
    private String buildAdvancedFilterConditions(String tableAlias, String tableType, FinancialStatsRequest request) {
        List<String> conditions = new ArrayList<>();

        if (!nonEmptyIds(request.getSelectedClientIds()).isEmpty()) {
            conditions.add("AND " + tableAlias + ".client_id IN (:clientIds)");
        }

        if (!nonEmptyIds(request.getSelectedUserIds()).isEmpty()) {
            String col = "depense".equals(tableType) ? "needed_by_account_id" : "vendeur_id";
            conditions.add("AND " + tableAlias + "." + col + " IN (:userIds)");
        }

        if (!nonEmptyIds(request.getSelectedFournisseurIds()).isEmpty()) {
            conditions.add("AND " + tableAlias + ".fourniseur_id IN (:fournisseurIds)");
        }

        if (request.getTypeFilterOptions() != null && !request.getTypeFilterOptions().isEmpty()) {
            int index = 0;
            for (TypeFilterOptionDTO typeFilter : request.getTypeFilterOptions()) {
                String param = "typeFilter" + index++;
                List<String> selectedIds = selectedOptionIds(typeFilter);
                if (!selectedIds.isEmpty() && typeFilter.getId() != null) {
                    String fid = typeFilter.getId();
                    if (fid.contains("FactureStatus")) {
                        conditions.add("AND " + tableAlias + ".facture_status IN (:" + param + ")");
                    } else if (fid.contains("DeliveryStatus")) {
                        conditions.add("AND " + tableAlias + ".delivery_status IN (:" + param + ")");
                    } else if (fid.contains("PayementType") && "facture".equals(tableType)) {
                        // Array overlap: an invoice matches when any of its payment types is among
                        // the selected ones.
                        conditions.add("AND (" + tableAlias + ".payement_types && ARRAY[:" + param + "]::varchar[])");
                    } else if (fid.contains("DemandeDepenseState") && "depense".equals(tableType)) {
                        conditions.add("AND " + tableAlias + ".demande_depense_state IN (:" + param + ")");
                    }
                }
            }
        }

        return String.join(" ", conditions);
    }

    private FinancialStatsRequest cloneRequest(FinancialStatsRequest source) {
        // A null source gives a request with every field null, so compute flags default to on and
        // list flags to off.
        if (source == null) {
            return new FinancialStatsRequest();
        }

        // Copies field by field; a request field not listed here is lost in the scoped entry
        // points that call this.
        FinancialStatsRequest clone = new FinancialStatsRequest();
        clone.setStructureId(source.getStructureId());
        clone.setApiObjetId(source.getApiObjetId());
        clone.setStartDate(source.getStartDate());
        clone.setEndDate(source.getEndDate());
        clone.setFilter(source.getFilter());
        clone.setIncludeFactureEquipements(source.getIncludeFactureEquipements());
        clone.setIncludeFactures(source.getIncludeFactures());
        clone.setIncludeDepenses(source.getIncludeDepenses());
        clone.setIncludeFondsCaisse(source.getIncludeFondsCaisse());
        clone.setIncludeProduitsModifPrix(source.getIncludeProduitsModifPrix());
        clone.setIncludeTransactions(source.getIncludeTransactions());
        clone.setIncludeBonCommande(source.getIncludeBonCommande());
        clone.setIncludeBonPayment(source.getIncludeBonPayment());
        clone.setIncludeRecouvrement(source.getIncludeRecouvrement());
        clone.setComputeStockStats(source.getComputeStockStats());
        clone.setComputePeremptionStats(source.getComputePeremptionStats());
        clone.setComputeDepenseStats(source.getComputeDepenseStats());
        clone.setComputeProductStats(source.getComputeProductStats());
        clone.setComputeSparklineStats(source.getComputeSparklineStats());
        clone.setComputeChangesStats(source.getComputeChangesStats());
        // The filter collections are shared with the source, not copied. Changing a list on the
        // clone also changes it on the caller's request.
        clone.setSelectedDepartementIds(source.getSelectedDepartementIds());
        clone.setSelectedCategoryIds(source.getSelectedCategoryIds());
        clone.setSelectedUserIds(source.getSelectedUserIds());
        clone.setSelectedClientIds(source.getSelectedClientIds());
        clone.setSelectedFournisseurIds(source.getSelectedFournisseurIds());
        clone.setTypeFilterOptions(source.getTypeFilterOptions());
        return clone;
    }

    // ==================== PARSERS ====================
    private List<ProduitStats> parseJsonToProduitStatsList(Object jsonObj) {
        // Maps the snake_case keys by hand into ProduitStats, replacing missing strings with ""
        // and missing numbers with 0. tva_vente and nbr_degustation are not read. An unknown
        // equipment type leaves the type unset rather than failing the row. Any other error logs
        // and returns an empty list, dropping rows already parsed.
        try {
            String json = extractJsonString(jsonObj);
            if (json == null || json.isEmpty()) return new ArrayList<>();
            List<Map<String, Object>> raw = objectMapper.readValue(json, List.class);
            List<ProduitStats> result = new ArrayList<>();
            for (Map<String, Object> item : raw) {
                ProduitStats ps = new ProduitStats();
                ps.setEquipementId(strOrEmpty(item.get("equipement_id")));
                ps.setFactureId(strOrEmpty(item.get("facture_id")));
                ps.setReferenceProduit(strOrEmpty(item.get("reference_produit")));
                ps.setNom(strOrEmpty(item.get("nom")));
                ps.setCategorie(strOrEmpty(item.get("categorie")));
                ps.setFourniseur(strOrEmpty(item.get("fourniseur")));
                ps.setFactureRef(strOrEmpty(item.get("facture_ref")));
                ps.setNbrVente(getIntValue(item.get("nbr_vente")));
                ps.setNbreArticleVendu(getDoubleValue(item.get("nbre_article_vendu")));
                ps.setQuantite(getDoubleValue(item.get("quantite")));
                ps.setPrixTotal(getDoubleValue(item.get("prix_total")));
                ps.setPrixTotalHt(getDoubleValue(item.get("prix_total_ht")));
                ps.setMargeTotal(getDoubleValue(item.get("marge_total")));
                ps.setPrixUReel(getDoubleValue(item.get("prix_u_reel")));
                ps.setPrixUTheorique(getDoubleValue(item.get("prix_u_theorique")));
                if (item.get("equipement_type") != null) {
                    try { ps.setEquipementType(EquipementType.valueOf(item.get("equipement_type").toString())); } catch (IllegalArgumentException ignored) {}
                }
                ps.setNbrOffert(getDoubleValue(item.get("nbr_offert")));
                result.add(ps);
            }
            return result;
        } catch (Exception e) {
            log.error("Erreur parsing ProduitStats", e);
            return new ArrayList<>();
        }
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> parseJsonToRecouvrementList(Object jsonObj) {
        // The literal "[]" produced by the final COALESCE short-circuits to an empty list. Each
        // entry is rebuilt with the three fixed keys, with null names as "" and amounts as
        // doubles.
        try {
            String json = extractJsonString(jsonObj);
            if (json == null || json.isEmpty() || "[]".equals(json)) return new ArrayList<>();
            List<Map<String, Object>> raw = objectMapper.readValue(json, List.class);
            List<Map<String, Object>> result = new ArrayList<>();
            for (Map<String, Object> item : raw) {
                Map<String, Object> entry = new HashMap<>();
                entry.put("receiver_name",             strOrEmpty(item.get("receiver_name")));
                entry.put("no_facture",                strOrEmpty(item.get("no_facture")));
                entry.put("montant_total_recouvrement", getDoubleValue(item.get("montant_total_recouvrement")));
                result.add(entry);
            }
            return result;
        } catch (Exception e) {
            log.error("Erreur parsing recouvrementList", e);
            return new ArrayList<>();
        }
    }

    private List<FactureEquipement> parseJsonToFactureEquipementList(Object jsonObj) { return parseJsonToList(jsonObj, FactureEquipement.class, "FactureEquipement"); }
    private List<Facture>           parseJsonToFactureList(Object jsonObj)           { return parseJsonToList(jsonObj, Facture.class,           "Facture"); }
    private List<Depense>           parseJsonToDepenseList(Object jsonObj)           { return parseJsonToList(jsonObj, Depense.class,           "Depense"); }
    private List<FondCaisse>        parseJsonToFondCaisseList(Object jsonObj)        { return parseJsonToList(jsonObj, FondCaisse.class,        "FondCaisse"); }
    private List<RapportVente>      parseJsonToRapportVenteList(Object jsonObj)      { return parseJsonToList(jsonObj, RapportVente.class,      "RapportVente"); }
    private List<ProduitStats>      parseJsonToProduitModifPrixList(Object jsonObj)  { return parseJsonToList(jsonObj, ProduitStats.class,      "ProduitModifPrix"); }

    /**
     * Deserializes a JSON array of table rows into entities via the shared mapper's snake-case and
     * ignore-unknown settings; failures are logged under the given label and give an empty list.
     */
    private <T> List<T> parseJsonToList(Object jsonObj, Class<T> clazz, String label) {
        try {
            String json = extractJsonString(jsonObj);
            if (json == null || json.isEmpty()) return new ArrayList<>();
            return objectMapper.readValue(json, objectMapper.getTypeFactory().constructCollectionType(List.class, clazz));
        } catch (Exception e) {
            log.error("Erreur parsing {}", label, e);
            return new ArrayList<>();
        }
    }

    /**
     * Keeps only numeric values, converted to double, so a payment type whose total is not a JSON
     * number is dropped. Errors give an empty map without logging.
     */
    private Map<String, Double> parseJsonToMap(Object jsonObj) {
        try {
            String json = extractJsonString(jsonObj);
            if (json == null || json.isEmpty()) return new HashMap<>();
            Map<String, Object> raw = objectMapper.readValue(json, Map.class);
            Map<String, Double> result = new HashMap<>();
            raw.forEach((k, v) -> { if (v instanceof Number) result.put(k, ((Number) v).doubleValue()); });
            return result;
        } catch (Exception e) { return new HashMap<>(); }
    }

    /**
     * Non-numeric elements are skipped and the rest truncated to int; errors give an empty list.
     */
    private List<Integer> parseJsonToIntegerList(Object jsonObj) {
        try {
            String json = extractJsonString(jsonObj);
            if (json == null || json.isEmpty() || "[]".equals(json)) return new ArrayList<>();
            List<Object> raw = objectMapper.readValue(json, List.class);
            return raw.stream().filter(item -> item instanceof Number).map(item -> ((Number) item).intValue()).collect(Collectors.toList());
        } catch (Exception e) { return new ArrayList<>(); }
    }

    /**
     * Native queries can return json columns as a String or as the PostgreSQL driver's PGobject.
     * PGobject is matched by class name and read through reflection, so this code needs no
     * compile-time reference to the driver class. Anything else is serialized with Jackson, and
     * toString is the last resort.
     */
    private String extractJsonString(Object jsonObj) {
        if (jsonObj == null) return null;
        if (jsonObj instanceof String) return (String) jsonObj;
        try {
            if (jsonObj.getClass().getName().equals("org.postgresql.util.PGobject")) {
                Method getValue = jsonObj.getClass().getMethod("getValue");
                return (String) getValue.invoke(jsonObj);
            }
            return objectMapper.writeValueAsString(jsonObj);
        } catch (Exception e) {
            return jsonObj.toString();
        }
    }

    /**
     * Null or unparsable values become 0.0; numbers, including BigDecimal from numeric columns,
     * use doubleValue.
     */
    private Double  getDoubleValue(Object value) { if (value == null) return 0.0;  if (value instanceof Number) return ((Number) value).doubleValue(); try { return Double.parseDouble(value.toString()); } catch (NumberFormatException e) { return 0.0; } }
    /**
     * Numbers are truncated, so 3.9 → 3; a string such as "3.0" fails Integer.parseInt and gives
     * 0.
     */
    private Integer getIntValue(Object value)    { if (value == null) return 0;    if (value instanceof Number) return ((Number) value).intValue();    try { return Integer.parseInt(value.toString());    } catch (NumberFormatException e) { return 0; } }
    private String  strOrEmpty(Object value)     { return value != null ? value.toString() : ""; }
    /**
     * Null counts as enabled, giving compute flags an on-by-default meaning.
     */
    private boolean isEnabled(Boolean value)     { return value == null || value; }

    /**
     * Fully zeroed result used when the query returns no row. Period type "month" and 12 expected
     * points match what params and periods would produce for a month-sized bucket.
     */
    static FinancialStatsDatas createEmptyFinancialStatsDatas(FinancialStatsRequest request) {
        FinancialStatsDatas result = new FinancialStatsDatas();
        // Uses the same rule as the mapper, so the flag depends only on the request, not on
        // whether data was found.
        result.setRapportFullMode(Boolean.TRUE.equals(request.getIncludeFactures()) || Boolean.TRUE.equals(request.getIncludeFactureEquipements()) || Boolean.TRUE.equals(request.getIncludeDepenses()) || Boolean.TRUE.equals(request.getIncludeFondsCaisse()));
        result.setAsFourniseur(false); result.setPeriodType("month"); result.setExpectedPoints(12);
        result.setChiffreDaffaire(0.0); result.setTotalVente(0.0); result.setRemiseTotal(0.0);
        result.setImpayeTotal(0.0); result.setOffert(0.0); result.setDegustation(0.0);
        result.setMargeTheorique(0.0); result.setDepenses(0.0); result.setReglement(0.0); result.setRecetteTotal(0.0);
        result.setTaxeADeduireRecette(0.0); result.setEnCaisse(0.0); result.setTotalTransactions(0.0);
        result.setPayementTypeStats(new HashMap<>()); result.setFondDeCaisse(0.0); result.setTotalVersement(0.0);
        result.setStockAmount(0.0); result.setStockMerchandiseAmount(0.0); result.setTotalMargin(0.0);
        result.setQteArticles(0.0); result.setNbrDesignation(0); result.setStockNormal(0); result.setAlertStock(0); result.setRuptureStock(0);
        result.setTotalVenteProduitSortie(0.0); result.setTotalAchatProduitSortie(0.0);
        result.setDejaPerime(0.0); result.setEncourDePermemtion(0.0); result.setEncorBien(0.0); result.setTotalPeremption(0.0);
        result.setBonCommande(0.0); result.setModifPrix(0.0); result.setMargeObserve(0.0);
        result.setChangeStock(0.0); result.setChangeRecette(0.0); result.setChangeDepense(0.0); result.setChangeMarge(0.0); result.setChangeImpaye(0.0);
        result.setTotalRecouvrement(0.0);
        result.setRecouvrementList(new ArrayList<>()); result.setFacturesList(new ArrayList<>()); result.setFacturesOfferList(new ArrayList<>());
        result.setFacturesDegustationList(new ArrayList<>()); result.setDepensesList(new ArrayList<>()); result.setFondCaisseList(new ArrayList<>());
        result.setTransactionList(new ArrayList<>()); result.setBonPaymentList(new ArrayList<>()); result.setProduitStatsList(new ArrayList<>());
        result.setProduitRemiseStatsList(new ArrayList<>()); result.setProduitLePlusVenduList(new ArrayList<>()); result.setProduitLePlusRentableList(new ArrayList<>());
        result.setProduitStatsListFourniseur(new ArrayList<>()); result.setProduitsModifList(new ArrayList<>());
        result.setFactureEquipementsList(new ArrayList<>()); result.setSparklineStockData(new ArrayList<>()); result.setSparklineRecetteData(new ArrayList<>());
        result.setSparklineDepenseData(new ArrayList<>()); result.setSparklineMargeData(new ArrayList<>()); result.setSparklineImpayeData(new ArrayList<>());
        result.setDerniersRapports(new ArrayList<>());
        return result;
    }
}
