/*
 * Builds and runs one PostgreSQL native query that returns five sparkline series for one structure
 * over a date range: stock additions, invoice receipts, expenses, margin and unpaid amounts.
 * buildAllSparklines chains CTEs in a fixed order. params comes first because every later CTE
 * reads its start_date, end_date, structure_id and period_type; then come the periods axis, one
 * grouped and one normalized CTE per series, and a final SELECT of five JSON arrays. bindParams
 * fills the named parameters, and parseJsonToIntegerList turns each returned JSON column into a
 * List<Integer> for the FinancialStatsDatas builder.
 */
package com.pelralio.suite.store.services;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.dto.FinancialStatsRequest;
import com.pelralio.suite.store.models.dto.FinancialStatsDatas;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class SparklineSqlHelper {

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Emits the single-row params CTE that every other fragment reads through subselects.
     * period_type comes from the day gap between the two dates, since subtracting PostgreSQL dates
     * yields an integer. A gap of 0 or 1 (or a negative gap) gives 'hour', 5 gives 'day', 30 gives
     * 'week', 365 gives 'month' and 800 gives 'year'. The trailing comma means another CTE must
     * follow.
     */
    public void appendParamsCTE(StringBuilder sql) {
        sql.append("params AS (\n");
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
    }

    /**
     * Emits the fixed x-axis. generate_series is inclusive, so the slot counts are 24 for hour
     * (0–23), 7 for day, 8 for week (0–7), 12 for month and 5 for year. Each normalized series has
     * exactly this many points because it left-joins its totals onto these rows.
     */
    public void appendPeriodsCTE(StringBuilder sql) {
        sql.append("periods AS (\n");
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
    }

    /**
     * Returns an SQL expression that maps column col, inserted verbatim, to the bucket index that
     * appendNormalized matches against period_index. hour gives the hour of day; day gives the ISO
     * weekday minus one, so Monday is 0 and Sunday is 6. week gives whole weeks since start_date,
     * capped at 7, so day 20 gives 20/7 = 2. month counts months since start_date, so a November
     * start and a February row the next year give 1*12 + 2 - 11 = 3. year counts years since
     * start_date. The expression reads params, so it only works inside a query that defines that
     * CTE.
     */
    public String periodKeyExpr(String col) {
        return "CASE\n"
                + "      WHEN (SELECT period_type FROM params) = 'hour'  THEN EXTRACT(HOUR  FROM " + col + ")::INTEGER\n"
                + "      WHEN (SELECT period_type FROM params) = 'day'   THEN (EXTRACT(ISODOW FROM " + col + ") - 1)::INTEGER\n"
                + "      WHEN (SELECT period_type FROM params) = 'week'  THEN LEAST((CAST(" + col + " AS date) - CAST((SELECT start_date FROM params) AS date)) / 7, 7)::INTEGER\n"
                + "      WHEN (SELECT period_type FROM params) = 'month' THEN ((EXTRACT(YEAR FROM " + col + ") - EXTRACT(YEAR FROM (SELECT start_date FROM params))) * 12 + EXTRACT(MONTH FROM " + col + ") - EXTRACT(MONTH FROM (SELECT start_date FROM params)))::INTEGER\n"
                + "      ELSE (EXTRACT(YEAR FROM " + col + ") - EXTRACT(YEAR FROM (SELECT start_date FROM params)))::INTEGER\n"
                + "    END";
    }

    // ================== Sparklines principales ==================

    public FinancialStatsDatas buildAllSparklines(FinancialStatsRequest request, String depenseUserCondition) {
        // Appends CTEs in dependency order, because a PostgreSQL WITH entry can only read entries
        // declared before it: params, periods, the five grouped series, their normalized forms,
        // then the final SELECT.
        StringBuilder sql = new StringBuilder("WITH\n");
        appendParamsCTE(sql);
        appendPeriodsCTE(sql);
        appendFacturesGroupedCTE(sql);
        appendStockSparklineCTE(sql);
        // depenseUserCondition goes verbatim into the expense WHERE clause after the date test, so
        // it has to be either nothing or conditions that start with AND.
        appendDepenseSparklineCTE(sql, depenseUserCondition);
        appendMargeSparklineCTE(sql);
        appendImpayeSparklineCTE(sql);
        appendAllNormalizedCTEs(sql);
        appendAllSparklineSelect(sql);

        Query query = entityManager.createNativeQuery(sql.toString());
        // One binding covers every occurrence of a name; :apiObjetId is used by both the receipt
        // CTE and the unpaid CTE.
        bindParams(query, request);

        // The final SELECT has no FROM clause, so it yields exactly one row. Indexes 0 to 4 follow
        // the column order written by appendAllSparklineSelect, so both must change together.
        Object[] row = (Object[]) query.getSingleResult();
        return FinancialStatsDatas.builder()
                .sparklineStockData(parseJsonToIntegerList(row[0]))
                .sparklineRecetteData(parseJsonToIntegerList(row[1]))
                .sparklineDepenseData(parseJsonToIntegerList(row[2]))
                .sparklineMargeData(parseJsonToIntegerList(row[3]))
                .sparklineImpayeData(parseJsonToIntegerList(row[4]))
                .build();
    }

    /**
     * Sums montant_total per bucket for the non-deleted invoices of the structure and apiObjetId;
     * BETWEEN keeps both ends of the range inclusive.
     */
    private void appendFacturesGroupedCTE(StringBuilder sql) {
        sql.append("factures_grouped AS (\n");
        sql.append("  SELECT ").append(periodKeyExpr("f.create_at")).append(" AS period_key,\n");
        sql.append("         SUM(f.montant_total) AS total_recettes\n");
        sql.append("  FROM facture f\n");
        sql.append("  WHERE f.delete_at IS NULL\n");
        sql.append("    AND f.structure_id = (SELECT structure_id FROM params)\n");
        sql.append("    AND f.api_objet_id = :apiObjetId\n");
        sql.append("    AND f.create_at BETWEEN (SELECT start_date FROM params)\n");
        sql.append("                        AND (SELECT end_date   FROM params)\n");
        sql.append("  GROUP BY period_key\n");
        sql.append("),\n\n");
    }

    private void appendStockSparklineCTE(StringBuilder sql) {
        sql.append("stock_sparkline_grouped AS (\n");
        sql.append("  SELECT ").append(periodKeyExpr("ms.create_at")).append(" AS period_key,\n");
        sql.append("         SUM(ms.quantite) AS total_qte_ajoute\n");
        sql.append("  FROM mouvement_stock ms\n");
        sql.append("  WHERE ms.delete_at IS NULL\n");
        sql.append("    AND ms.structure_id = (SELECT structure_id FROM params)\n");
        sql.append("    AND ms.create_at BETWEEN (SELECT start_date FROM params)\n");
        sql.append("                         AND (SELECT end_date   FROM params)\n");
        sql.append("    AND ms.mouvement_type = 'AJOUT'\n");
        sql.append("  GROUP BY period_key\n");
        sql.append("),\n\n");
    }

    /**
     * Sums somme_depense per bucket for the structure's non-deleted expenses within the range.
     */
    private void appendDepenseSparklineCTE(StringBuilder sql, String depenseUserCondition) {
        sql.append("depense_sparkline_grouped AS (\n");
        sql.append("  SELECT ").append(periodKeyExpr("d.create_at")).append(" AS period_key,\n");
        sql.append("         SUM(d.somme_depense) AS total_depense\n");
        sql.append("  FROM depense d\n");
        sql.append("  WHERE d.delete_at IS NULL\n");
        sql.append("    AND d.structure_id = (SELECT structure_id FROM params)\n");
        sql.append("    AND d.create_at BETWEEN (SELECT start_date FROM params)\n");
        sql.append("                        AND (SELECT end_date   FROM params)\n");
        sql.append(depenseUserCondition);
        sql.append("  GROUP BY period_key\n");
        sql.append("),\n\n");
    }

    /**
     * fe_base_sparkline computes a unit margin excluding tax for top-level invoice lines of the
     * structure. When costum_prix is set, tax is removed and cost and discount are subtracted: 120
     * at tva 20 with prix 80 and remise_prix 5 gives 120/1.2 - 80 - 5 = 15. Otherwise the margin
     * is prix times the marge_produit percentage, so 80 at 25 gives 20. NULLIF turns a zero
     * divisor into NULL instead of raising an error. The date range applies only through the join
     * to facture below.
     */
    private void appendMargeSparklineCTE(StringBuilder sql) {
        sql.append("fe_base_sparkline AS (\n");
        sql.append("  SELECT fe.facture_id,\n");
        sql.append("         CASE\n");
        sql.append("           WHEN fe.costum_prix IS NOT NULL\n");
        sql.append("           THEN fe.costum_prix / NULLIF(1 + COALESCE(fe.tva_vente, 0) / 100.0, 0)\n");
        sql.append("                - COALESCE(fe.prix, 0) - COALESCE(fe.remise_prix, 0)\n");
        sql.append("           ELSE COALESCE(fe.prix, 0) * COALESCE(fe.marge_produit, 0) / 100.0\n");
        sql.append("         END AS marge_unitaire_ht,\n");
        sql.append("         fe.qte_selectionne\n");
        sql.append("  FROM facture_equipement fe\n");
        sql.append("  WHERE fe.delete_at IS NULL\n");
        sql.append("    AND fe.parent_facture_equipement_id IS NULL\n");
        sql.append("    AND fe.structure_id = (SELECT structure_id FROM params)\n");
        sql.append("),\n\n");

        sql.append("marge_sparkline_grouped AS (\n");
        sql.append("  SELECT ").append(periodKeyExpr("f.create_at")).append(" AS period_key,\n");
        sql.append("         SUM(fb.marge_unitaire_ht * fb.qte_selectionne) AS total_marge\n");
        sql.append("  FROM fe_base_sparkline fb\n");
        sql.append("  JOIN facture f ON f.id = fb.facture_id\n");
        sql.append("  WHERE f.create_at BETWEEN (SELECT start_date FROM params)\n");
        sql.append("                        AND (SELECT end_date   FROM params)\n");
        sql.append("  GROUP BY period_key\n");
        sql.append("),\n\n");
    }

    /**
     * transactions_par_facture totals payments per invoice, counting only transactions created
     * within the range.
     */
    private void appendImpayeSparklineCTE(StringBuilder sql) {
        sql.append("transactions_par_facture AS (\n");
        sql.append("  SELECT t.facture_id, SUM(t.montant) AS somme_transactions\n");
        sql.append("  FROM transaction t\n");
        sql.append("  WHERE t.delete_at IS NULL\n");
        sql.append("    AND t.structure_id = (SELECT structure_id FROM params)\n");
        sql.append("    AND t.create_at BETWEEN (SELECT start_date FROM params)\n");
        sql.append("                        AND (SELECT end_date   FROM params)\n");
        sql.append("  GROUP BY t.facture_id\n");
        sql.append("),\n\n");

        // Unpaid per invoice is montant_total minus its payments, so an invoice of 500 with
        // payments of 200 and 100 leaves 200. The LEFT JOIN and COALESCE count an invoice with no
        // payments as fully unpaid. Statuses OFFERT and DEGUSTATION are excluded.
        sql.append("impaye_sparkline_grouped AS (\n");
        sql.append("  SELECT ").append(periodKeyExpr("f.create_at")).append(" AS period_key,\n");
        sql.append("         SUM(f.montant_total - COALESCE(t.somme_transactions, 0)) AS total_impaye\n");
        sql.append("  FROM facture f\n");
        sql.append("  LEFT JOIN transactions_par_facture t ON t.facture_id = f.id\n");
        sql.append("  WHERE f.delete_at IS NULL\n");
        sql.append("    AND f.structure_id = (SELECT structure_id FROM params)\n");
        sql.append("    AND f.api_objet_id = :apiObjetId\n");
        sql.append("    AND f.create_at BETWEEN (SELECT start_date FROM params)\n");
        sql.append("                        AND (SELECT end_date   FROM params)\n");
        sql.append("    AND f.facture_status NOT IN ('OFFERT', 'DEGUSTATION')\n");
        sql.append("  GROUP BY period_key\n");
        sql.append("),\n\n");
    }

    /**
     * Each series is scaled against its own maximum. Only the unpaid series passes last = true,
     * which closes the WITH list without a comma before the SELECT.
     */
    private void appendAllNormalizedCTEs(StringBuilder sql) {
        appendNormalized(sql, "sparkline_stock_normalized", "stock_sparkline_grouped", "total_qte_ajoute", "ssg", false);
        appendNormalized(sql, "sparkline_recette_normalized", "factures_grouped", "total_recettes", "fg", false);
        appendNormalized(sql, "sparkline_depense_normalized", "depense_sparkline_grouped", "total_depense", "dsg", false);
        appendNormalized(sql, "sparkline_marge_normalized", "marge_sparkline_grouped", "total_marge", "msg", false);
        appendNormalized(sql, "sparkline_impaye_normalized", "impaye_sparkline_grouped", "total_impaye", "isg", true);
    }

    /**
     * For every period_index, the bucket total is divided by the source CTE's maximum and turned
     * into a rounded percentage, so a maximum of 400 and a bucket of 100 give 25. A slot with no
     * matching period_key gets 0. When the maximum is not positive or the source is empty, the
     * whole series is 0. A negative bucket under a positive maximum gives a negative value.
     */
    private void appendNormalized(StringBuilder sql, String cteName, String sourceCte,
                                  String valueCol, String alias, boolean last) {
        sql.append(cteName).append(" AS (\n");
        sql.append("  SELECT p.period_index,\n");
        sql.append("    CASE\n");
        sql.append("      WHEN (SELECT COALESCE(MAX(").append(valueCol).append("), 0) FROM ").append(sourceCte).append(") > 0\n");
        sql.append("      THEN ROUND((COALESCE(").append(alias).append(".").append(valueCol)
                .append(", 0)::numeric / NULLIF((SELECT MAX(").append(valueCol).append(") FROM ").append(sourceCte).append("), 0)) * 100)\n");
        sql.append("      ELSE 0\n");
        sql.append("    END::int AS normalized_value\n");
        sql.append("  FROM periods p\n");
        sql.append("  LEFT JOIN ").append(sourceCte).append(" ").append(alias)
                .append(" ON ").append(alias).append(".period_key = p.period_index\n");
        sql.append("  ORDER BY p.period_index\n");
        sql.append(last ? ")\n\n" : "),\n\n");
    }

    /**
     * Writes one column per series; this order fixes row[0] to row[4] in buildAllSparklines.
     */
    private void appendAllSparklineSelect(StringBuilder sql) {
        sql.append("SELECT\n");
        appendJsonAgg(sql, "sparkline_stock_normalized",   "ssn", "sparkline_stock_data", false);
        appendJsonAgg(sql, "sparkline_recette_normalized", "srn", "sparkline_recette_data", false);
        appendJsonAgg(sql, "sparkline_depense_normalized", "sdn", "sparkline_depense_data", false);
        appendJsonAgg(sql, "sparkline_marge_normalized",   "smn", "sparkline_marge_data", false);
        appendJsonAgg(sql, "sparkline_impaye_normalized",  "sin", "sparkline_impaye_data", true);
    }

    /**
     * json_agg over zero rows returns NULL, so COALESCE substitutes an empty JSON array; the ORDER
     * BY inside json_agg fixes the point order.
     */
    private void appendJsonAgg(StringBuilder sql, String cte, String alias, String colName, boolean last) {
        sql.append("  COALESCE(\n");
        sql.append("    (SELECT json_agg(").append(alias).append(".normalized_value").append(" ORDER BY ")
                .append(alias).append(".period_index)\n");
        sql.append("     FROM ").append(cte).append(" ").append(alias).append("),\n");
        sql.append("    '[]'::json\n");
        sql.append("  ) AS ").append(colName).append(last ? "\n" : ",\n");
    }

    /**
     * Dates are sent as their toString text and cast to TIMESTAMPTZ in the params CTE, so that
     * text must be a form PostgreSQL accepts. Any query passed here must declare all four named
     * parameters, because JPA setParameter rejects a name the query lacks.
     */
    public void bindParams(Query query, FinancialStatsRequest request) {
        query.setParameter("startDate", request.getStartDate().toString());
        query.setParameter("endDate", request.getEndDate().toString());
        query.setParameter("structureId", request.getStructureId());
        query.setParameter("apiObjetId", request.getApiObjetId());
    }

    /**
     * Accepts the JSON column as a String or as any object whose toString is JSON text. Null input
     * or a parse failure yields an empty list. Non-numeric elements are dropped and fractions are
     * truncated by intValue, so [0, "x", 12.7] becomes [0, 12].
     */
    @SuppressWarnings("unchecked")
    public List<Integer> parseJsonToIntegerList(Object raw) {
        if (raw == null) return new ArrayList<>();
        try {
            String json = (raw instanceof String s) ? s : raw.toString();
            List<Object> list = new ObjectMapper().readValue(json, List.class);
            return list.stream()
                    .filter(v -> v instanceof Number)
                    .map(v -> ((Number) v).intValue())
                    .collect(Collectors.toList());
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }
}
