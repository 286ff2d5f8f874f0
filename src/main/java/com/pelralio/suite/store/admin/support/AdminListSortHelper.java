package com.pelralio.suite.store.admin.support;

import com.pelralio.suite.store.admin.dto.AdminStructureSyncRow;

import java.util.Comparator;
import java.util.Set;
import java.util.function.Function;

import org.springframework.data.domain.Sort;

/** Tri des listes admin : colonnes autorisées, sens et comparateurs. */
public final class AdminListSortHelper {

    /** Colonnes triables de la page de synchronisation. */
    public static final Set<String> STRUCTURE_SYNC =
            Set.of("structureName", "structureId", "lastPushAt", "lastPullAt", "syncActive");

    private AdminListSortHelper() {
    }

    /** Le champ demandé s'il est autorisé, sinon le champ par défaut. */
    public static String pickField(String requested, Set<String> allowed, String fallback) {
        // The trimmed value is both checked and returned, so " lastPushAt " is accepted. A null or
        // unknown field gives the fallback.
        return requested != null && allowed.contains(requested.trim()) ? requested.trim() : fallback;
    }

    /** "asc" ou "desc" (casse libre), sinon le sens par défaut. */
    public static Sort.Direction parseDirection(String dir, Sort.Direction fallback) {
        if (dir == null) {
            return fallback;
        }
        // Unrecognized text such as "up" falls back instead of throwing.
        return Sort.Direction.fromOptionalString(dir.trim()).orElse(fallback);
    }

    /** Valeurs nulles toujours en fin de liste ; égalités départagées par le nom. */
    public static Comparator<AdminStructureSyncRow> structureSyncComparator(String field, Sort.Direction dir) {
        Comparator<AdminStructureSyncRow> byName = Comparator.comparing(
                AdminStructureSyncRow::structureName, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER));
        Comparator<AdminStructureSyncRow> primary = switch (field) {
            case "structureId" -> by(AdminStructureSyncRow::structureId, dir);
            case "lastPushAt" -> by(AdminStructureSyncRow::lastPushAt, dir);
            case "lastPullAt" -> by(AdminStructureSyncRow::lastPullAt, dir);
            // Boolean natural order puts false first, so ascending lists inactive structures
            // before active ones.
            case "syncActive" -> by(AdminStructureSyncRow::syncActive, dir);
            // For descending names, the reversed order sits inside nullsLast so null names stay at
            // the end in both directions.
            default -> dir.isAscending() ? byName : Comparator.comparing(
                    AdminStructureSyncRow::structureName,
                    Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER.reversed()));
        };
        // Ties are always broken by name ascending, whatever the direction.
        return primary.thenComparing(byName);
    }

    private static <T extends Comparable<? super T>> Comparator<AdminStructureSyncRow> by(
            Function<AdminStructureSyncRow, T> key, Sort.Direction dir) {
        // The direction is applied inside nullsLast, so nulls stay last when descending; reversing
        // the whole comparator would put them first.
        Comparator<T> order = dir.isAscending() ? Comparator.naturalOrder() : Comparator.reverseOrder();
        return Comparator.comparing(key, Comparator.nullsLast(order));
    }
}
