/*
 * Produces one page of structures for the admin activity table, showing last invoice, last user
 * connection, last sync pull and push, subscription mode and expiry, and open support tickets.
 * loadPage builds a single WHERE clause and its positional arguments from the search text and
 * filters, then runs a COUNT query with them. It reuses the same clause and arguments, plus offset
 * and limit, for the row query, so both queries see the same filters. The activity threshold comes
 * from the configured online-threshold hours, and every time comparison in one call uses the same
 * UTC instant. Rows are mapped into StructureActivityRow with a few derived flags, and sorting is
 * limited to a fixed set of column expressions.
 */
package com.pelralio.suite.store.admin.service;

import com.pelralio.suite.store.admin.config.AdminStructureActivityProperties;
import com.pelralio.suite.store.admin.dto.StructureActivityRow;
import com.pelralio.suite.store.models.enums.TicketInterventionType;

import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class AdminStructureActivityOverviewService {

    private final JdbcTemplate jdbcTemplate;
    /**
     * Supplies the number of hours that defines recent activity for the stale filter.
     */
    private final AdminStructureActivityProperties props;

    public AdminStructureActivityOverviewService(JdbcTemplate jdbcTemplate, AdminStructureActivityProperties props) {
        this.jdbcTemplate = jdbcTemplate;
        this.props = props;
    }

    /**
     * Vrai si l'abonnement a au moins une structure mais qu'aucune de ses structures n'a enregistré de facture
     * ni n'a eu de connexion utilisateur depuis le seuil passé en paramètre (alerte « inactivité »).
     * Les structures sans aucune facture ni connexion (inscrites, pas encore actives) font
     * partie de l'alerte : pas d'activité depuis le seuil, signe d'inactivité.
     */
    private static final String ABONNEMENT_STALE_STRUCTURES_SQL = """
            EXISTS (SELECT 1 FROM structure sx WHERE sx.abonnement_id = a.id AND sx.delete_at IS NULL)
            AND NOT EXISTS (
              SELECT 1 FROM structure sx
              WHERE sx.abonnement_id = a.id AND sx.delete_at IS NULL
              AND GREATEST(
                COALESCE((SELECT MAX(f.create_at) FROM facture f WHERE f.structure_id = sx.id AND f.delete_at IS NULL),
                         TIMESTAMP WITH TIME ZONE '1970-01-01 00:00:00+00'),
                COALESCE((SELECT MAX(u.last_connected_at) FROM user_account u WHERE u.structure_id = sx.id AND u.delete_at IS NULL),
                         TIMESTAMP WITH TIME ZONE '1970-01-01 00:00:00+00')
              ) >= ?
            )
            """;

    /**
     * Returns one page. A null or blank qRaw, filterStatus or filterMode means no filter for that
     * field, and staleStruct72h applies only when it is exactly TRUE, so null behaves like false.
     */
    @SuppressWarnings("AVOID_DUPLICATED_LITERAL")
    public Page<StructureActivityRow> loadPage(
            Pageable pageable,
            String qRaw,
            String filterStatus,
            String filterMode,
            Boolean staleStruct72h
    ) {
        String qp = "";
        // The search matches a substring of the lower-cased name or id; for example, '  Shop '
        // becomes '%shop%' and is bound twice.
        boolean filtered = qRaw != null && !qRaw.isBlank();
        if (filtered) {
            qp = "%" + qRaw.trim().toLowerCase() + "%";
        }
        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
        // Example: with 72 configured hours, activityThreshold is now minus 72 hours, and the
        // stale filter keeps only structures whose subscription has had no invoice or connection
        // since then.
        int thresholdH = props.getOnlineThresholdHours();
        OffsetDateTime activityThreshold = now.minusHours(thresholdH);
        Timestamp nowTs = Timestamp.from(now.toInstant());
        Timestamp activityTs = Timestamp.from(activityThreshold.toInstant());

        // Each appended condition adds its '?' placeholders and pushes the matching values onto
        // countArgs in the same order. The two must stay in step because JDBC binds values by
        // position.
        StringBuilder where = new StringBuilder("WHERE s.delete_at IS NULL");
        List<Object> countArgs = new ArrayList<>();
        if (filtered) {
            where.append(" AND (LOWER(s.name) LIKE ? OR LOWER(CAST(s.id AS TEXT)) LIKE ?)");
            countArgs.add(qp);
            countArgs.add(qp);
        }
        // The status is trimmed and upper-cased, so ' active ' selects ACTIVE. Every status filter
        // also requires a live subscription from the left join.
        String status = filterStatus != null ? filterStatus.trim().toUpperCase() : "";
        switch (status) {
            case "ACTIVE" -> {
                where.append(" AND ab.id IS NOT NULL AND (ab.expire_at IS NULL OR ab.expire_at > ?)");
                countArgs.add(nowTs);
            }
            // INACTIVE uses <= and EXPIRED uses <, so the two differ only for a subscription
            // expiring exactly at now. A null expireAt never counts as inactive or expired.
            case "INACTIVE" -> {
                where.append(" AND ab.id IS NOT NULL AND ab.expire_at IS NOT NULL AND ab.expire_at <= ?");
                countArgs.add(nowTs);
            }
            case "EXPIRED" -> {
                where.append(" AND ab.id IS NOT NULL AND ab.expire_at IS NOT NULL AND ab.expire_at < ?");
                countArgs.add(nowTs);
            }
            default -> {
                // "ALL" ou valeur inconnue = pas de filtre statut
            }
        }
        // Any non-blank mode, upper-cased, is compared with the subscription mode, and structures
        // without a live subscription are excluded.
        String mode = filterMode != null ? filterMode.trim().toUpperCase() : "";
        if (!mode.isEmpty()) {
            where.append(" AND ab.id IS NOT NULL AND ab.subscription_mode = ?");
            countArgs.add(mode);
        }
        if (Boolean.TRUE.equals(staleStruct72h)) {
            // Inclut les structures sans aucune activité (null) car elles correspondent aussi à l'alerte
            // « inactivité » au niveau abonnement (aucune activité depuis activityThreshold). Seules sont
            // exclues les structures dont l'abonnement compte une structure active depuis activityThreshold.
            where.append(" AND s.abonnement_id IS NOT NULL");
            where.append(" AND EXISTS (")
                 .append("SELECT 1 FROM abonnement a WHERE a.id = s.abonnement_id AND a.delete_at IS NULL AND (")
                 .append(ABONNEMENT_STALE_STRUCTURES_SQL.stripIndent().trim())
                 .append("))");
            // The stale subquery holds a single placeholder, and it is bound to the activity
            // threshold, not to now.
            countArgs.add(activityTs);
        }

        String whereSql = where.toString();
        Long total = jdbcTemplate.queryForObject(
                "SELECT COUNT(*) FROM structure s LEFT JOIN abonnement ab ON ab.id = s.abonnement_id AND ab.delete_at IS NULL "
                        + whereSql,
                Long.class,
                countArgs.toArray()
        );
        // A null count is read as zero, so the page then reports no total rows.
        long t = total != null ? total : 0L;

        // The list query shares the count query's WHERE clause, so it starts from a copy of the
        // same arguments and appends offset and limit afterwards.
        List<Object> listArgs = new ArrayList<>(countArgs);
        String orderBy = orderByStructure(pageable);
        // The lateral join yields one row per structure even when it has no open tickets. Each
        // ARRAY_AGG is sorted by priority rank (CRITIQUE first, unknown values last) and then by
        // newest creation, so [1] takes the priority, intervention type and id of the same top
        // ticket. Tickets in status RESOLU, FERME or REJETE are not counted.
        String sql = """
            SELECT s.id, s.name, s.api_objet_id,
                (SELECT MAX(f.create_at) FROM facture f WHERE f.structure_id = s.id AND f.delete_at IS NULL),
                (SELECT MAX(u.last_connected_at) FROM user_account u WHERE u.structure_id = s.id AND u.delete_at IS NULL),
                h.last_success_pull_at,
                h.last_success_push_at,
                ab.subscription_mode::text,
                ab.expire_at,
                ab.id,
                tkt.open_count,
                tkt.top_priority,
                tkt.top_intervention,
                tkt.top_ticket_id
            FROM structure s
            LEFT JOIN abonnement ab ON ab.id = s.abonnement_id AND ab.delete_at IS NULL
            LEFT JOIN sync_historique h ON h.structure_id::text = s.id
            LEFT JOIN LATERAL (
                SELECT
                    COUNT(*)::int AS open_count,
                    (ARRAY_AGG(st.priority ORDER BY
                        CASE st.priority
                            WHEN 'CRITIQUE' THEN 1
                            WHEN 'HAUTE' THEN 2
                            WHEN 'MOYENNE' THEN 3
                            WHEN 'FAIBLE' THEN 4
                            ELSE 5
                        END,
                        st.create_at DESC
                    ))[1] AS top_priority,
                    (ARRAY_AGG(st.intervention_type ORDER BY
                        CASE st.priority
                            WHEN 'CRITIQUE' THEN 1
                            WHEN 'HAUTE' THEN 2
                            WHEN 'MOYENNE' THEN 3
                            WHEN 'FAIBLE' THEN 4
                            ELSE 5
                        END,
                        st.create_at DESC
                    ))[1] AS top_intervention,
                    (ARRAY_AGG(st.id ORDER BY
                        CASE st.priority
                            WHEN 'CRITIQUE' THEN 1
                            WHEN 'HAUTE' THEN 2
                            WHEN 'MOYENNE' THEN 3
                            WHEN 'FAIBLE' THEN 4
                            ELSE 5
                        END,
                        st.create_at DESC
                    ))[1] AS top_ticket_id
                FROM support_ticket st
                WHERE st.structure_id = s.id
                  AND st.delete_at IS NULL
                  AND st.status NOT IN ('RESOLU', 'FERME', 'REJETE')
            ) tkt ON TRUE
            """ + whereSql + " ORDER BY " + orderBy + " OFFSET ? LIMIT ?";
        // These are bound in the order of the trailing OFFSET ? LIMIT ?, with the offset narrowed
        // to int.
        listArgs.add((int) pageable.getOffset());
        listArgs.add(pageable.getPageSize());
        List<StructureActivityRow> rows = jdbcTemplate.query(sql, (rs, i) -> {
            String id = rs.getString(1);
            String name = rs.getString(2);
            String apiObjetId = rs.getString(3);
            OffsetDateTime lastInv = rs.getObject(4, OffsetDateTime.class);
            OffsetDateTime lastConn = rs.getObject(5, OffsetDateTime.class);
            // lastSeen is the later of the last invoice and the last connection, or whichever one
            // is non-null. For example, an invoice yesterday and a connection today give today,
            // and both null give null.
            OffsetDateTime lastSeen = lastInv;
            if (lastSeen == null || (lastConn != null && lastConn.isAfter(lastSeen))) {
                lastSeen = lastConn;
            }
            OffsetDateTime pullAt = rs.getObject(6, OffsetDateTime.class);
            OffsetDateTime pushAt = rs.getObject(7, OffsetDateTime.class);
            // Sync status is judged from the pull and push timestamps against the same now used
            // for the rest of the page.
            boolean syncActive = AdminStructureSyncDetailService.isSyncActive(pullAt, pushAt, now);
            String modeStr = rs.getString(8);
            OffsetDateTime expAt = rs.getObject(9, OffsetDateTime.class);
            String abId = rs.getString(10);
            // The subscription id column is null when the left join found no live subscription,
            // and in that case the mode passed to the row is nulled as well.
            boolean hasAbo = abId != null;
            // Matches the EXPIRED filter: expired means a non-null expiry strictly before now.
            boolean expired = hasAbo && expAt != null && expAt.isBefore(now);
            int openCount = rs.getInt(11);
            // getInt returns 0 for SQL NULL, and the wasNull check keeps the count at zero
            // explicitly.
            if (rs.wasNull()) {
                openCount = 0;
            }
            String topPriority = rs.getString(12);
            String topInterventionRaw = rs.getString(13);
            String topIntervention = formatInterventionShort(topInterventionRaw);
            String topTicketId = rs.getString(14);
            boolean hasOpen = openCount > 0;
            return new StructureActivityRow(
                    id,
                    name,
                    apiObjetId,
                    lastInv,
                    lastConn,
                    lastSeen,
                    pullAt,
                    pushAt,
                    syncActive,
                    hasAbo ? modeStr : null,
                    expAt,
                    hasAbo,
                    expired,
                    abId,
                    hasOpen,
                    topPriority,
                    topIntervention,
                    openCount,
                    topTicketId
            );
        }, listArgs.toArray());
        return new PageImpl<>(rows, pageable, t);
    }

    /**
     * Turns a stored intervention type into its short label. Null or blank gives null, and a value
     * that is not an exact enum constant name is returned as stored instead of failing the whole
     * page.
     */
    private static String formatInterventionShort(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return TicketInterventionType.valueOf(raw).getShortLabel();
        } catch (IllegalArgumentException e) {
            return raw;
        }
    }

    /**
     * Only the first sort order of the Pageable is used, and with no sort the page is ordered by
     * name ascending. Sort properties are matched against fixed names, so only the fragments
     * written in this switch reach the SQL, and an unknown property falls back to the name.
     */
    private static String orderByStructure(Pageable pageable) {
        if (pageable.getSort().isEmpty()) {
            return "s.name ASC";
        }
        Sort.Order o = pageable.getSort().iterator().next();
        String expr = switch (o.getProperty()) {
            case "structureId" -> "s.id";
            case "apiObjetId" -> "s.api_objet_id";
            case "lastInvoice" -> "(SELECT MAX(f.create_at) FROM facture f WHERE f.structure_id = s.id AND f.delete_at IS NULL)";
            case "lastConnection" -> "(SELECT MAX(u.last_connected_at) FROM user_account u WHERE u.structure_id = s.id AND u.delete_at IS NULL)";
            // lastActivity ranks by the later of the last successful pull and push. The epoch
            // replaces a missing value so that GREATEST still returns a timestamp.
            case "lastActivity" -> "GREATEST(COALESCE(h.last_success_pull_at, TIMESTAMP WITH TIME ZONE '1970-01-01 00:00:00+00'), "
                    + "COALESCE(h.last_success_push_at, TIMESTAMP WITH TIME ZONE '1970-01-01 00:00:00+00'))";
            case "subscriptionMode" -> "ab.subscription_mode";
            case "expireAt" -> "ab.expire_at";
            default -> "s.name";
        };
        String dir = o.getDirection().isAscending() ? "ASC" : "DESC";
        // Timestamp-based columns put rows without a value last in either direction, while other
        // columns keep the database's default null ordering. For example, lastInvoice descending
        // yields the subquery followed by 'DESC NULLS LAST'.
        boolean nullsLast = switch (o.getProperty()) {
            case "lastInvoice", "lastConnection", "lastActivity", "expireAt" -> true;
            default -> false;
        };
        return expr + " " + dir + (nullsLast ? " NULLS LAST" : "");
    }
}
