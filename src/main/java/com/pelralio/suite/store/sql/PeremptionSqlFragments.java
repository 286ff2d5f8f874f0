package com.pelralio.suite.store.sql;

/**
 * SQL pieces of the per-equipement expiry split, shared by the native queries that build a
 * stats_peremption_per_equipment CTE.
 *
 * The caller writes, between begin and end, the FROM clause of the inner query over equipement e
 * LEFT JOIN historique_approv ha, its WHERE clause and GROUP BY e.id, e.qte_restante,
 * e.alert_peremption. The result has one row per equipement: equipement_id, deja_perime,
 * encour_de_permemtion, encor_bien.
 *
 * The remaining stock q is split in this order: quantity of lots without expiry date is set
 * aside, expired lots take from the rest, then lots expiring within alert_peremption days, and
 * what is left is encor_bien. A lot counts for what is left of it once its withdrawals
 * (mouvement_stock RETRAIT rows pointing to it) are removed.
 */
public final class PeremptionSqlFragments {

    /** Quantity still in lot ha: its supplied quantity minus what was withdrawn from it. */
    private static final String LOT_REMAINING =
            "GREATEST(0, GREATEST(0, COALESCE(ha.quantity_modifier, 0)) - COALESCE((\n"
            + "            SELECT SUM(mm.quantite) FROM mouvement_stock mm\n"
            + "            WHERE mm.historique_approv_id = ha.id\n"
            + "              AND mm.delete_at IS NULL\n"
            + "              AND mm.mouvement_type = 'RETRAIT'), 0))";

    /**
     * The expired share comes out of stock left after the undated lots. Example: q=100,
     * sum_null=30, sum_exp=50 gives min(70, 50) = 50.
     */
    private static final String DEJA_PERIME = "LEAST(GREATEST(0, s.q - s.sum_null), s.sum_exp)";

    /**
     * The expiring share takes what is left after that, capped by sum_enc. With sum_enc=40:
     * min(70-50, 40) = 20.
     */
    private static final String ENCOUR_DE_PEREMPTION =
            "LEAST(GREATEST(0, GREATEST(0, s.q - s.sum_null) - " + DEJA_PERIME + "), s.sum_enc)";

    private PeremptionSqlFragments() {
    }

    /**
     * Appends the outer SELECT and the select list of the inner query, up to (not including) its
     * FROM clause.
     */
    public static void beginStatsPeremptionPerEquipmentSubquery(StringBuilder sql) {
        sql.append("  SELECT\n");
        sql.append("    s.equipement_id,\n");
        sql.append("    ").append(DEJA_PERIME).append(" AS deja_perime,\n");
        sql.append("    ").append(ENCOUR_DE_PEREMPTION).append(" AS encour_de_permemtion,\n");
        // Whatever is left is encor_bien, undated lots included. In the example 100-50-20 = 30.
        // With q=60 instead: deja=30, encour=0, bien=30.
        sql.append("    GREATEST(0, s.q - ").append(DEJA_PERIME).append(" - ").append(ENCOUR_DE_PEREMPTION)
                .append(") AS encor_bien\n");
        // The inner query's FROM, WHERE and GROUP BY are appended by the caller after this method
        // returns.
        sql.append("  FROM (\n");
        sql.append("    SELECT\n");
        sql.append("      e.id AS equipement_id,\n");
        // Null or negative stock counts as 0.
        sql.append("      GREATEST(0, COALESCE(e.qte_restante, 0)) AS q,\n");
        // Expired: expiry date today or earlier.
        sql.append("      COALESCE(SUM(CASE WHEN ha.perime_at IS NOT NULL AND (ha.perime_at)::date <= CURRENT_DATE\n");
        // LOT_REMAINING runs one withdrawal subquery per joined lot row.
        sql.append("        THEN ").append(LOT_REMAINING).append(" ELSE 0 END), 0) AS sum_exp,\n");
        // Expiring: within the next alert_peremption days (none when it is null).
        sql.append("      COALESCE(SUM(CASE WHEN ha.perime_at IS NOT NULL AND (ha.perime_at)::date > CURRENT_DATE\n");
        sql.append("        AND (ha.perime_at)::date <= CURRENT_DATE + COALESCE(e.alert_peremption, 0)\n");
        sql.append("        THEN ").append(LOT_REMAINING).append(" ELSE 0 END), 0) AS sum_enc,\n");
        // Lots without expiry date are set aside before the expired and expiring shares are taken.
        sql.append("      COALESCE(SUM(CASE WHEN ha.perime_at IS NULL\n");
        // The select list ends without a comma so the caller's FROM can follow directly.
        sql.append("        THEN ").append(LOT_REMAINING).append(" ELSE 0 END), 0) AS sum_null\n");
    }

    /** Closes the inner query opened by {@link #beginStatsPeremptionPerEquipmentSubquery}. */
    public static void endStatsPeremptionPerEquipmentSubquery(StringBuilder sql) {
        // The outer select reads the inner result through the alias s.
        sql.append("  ) s\n");
    }
}
