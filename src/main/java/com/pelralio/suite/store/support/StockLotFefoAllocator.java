package com.pelralio.suite.store.support;

import com.pelralio.suite.store.dto.MouvementDetails;
import com.pelralio.suite.store.models.HistoriqueApprov;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.ToDoubleFunction;

/**
 * Splits a sale line across supply lots, first expired first out (FEFO): dated lots by expiry
 * date, then lots without expiry, each by creation date.
 */
public final class StockLotFefoAllocator {

    /**
     * Dated lots come first by expiry. nullsLast puts undated lots, and lots without createAt,
     * after the others.
     */
    private static final Comparator<HistoriqueApprov> FEFO = Comparator
            .comparing(HistoriqueApprov::getPerimeAt, Comparator.nullsLast(Comparator.<OffsetDateTime>naturalOrder()))
            .thenComparing(HistoriqueApprov::getCreateAt, Comparator.nullsLast(Comparator.<OffsetDateTime>naturalOrder()));

    /**
     * Titles that MouvementStockServiceImpl gives the reports of avarie, destockage and transfer
     * out; their rows carry the positive quantity taken out, so they are no supply lots.
     */
    private static final List<String> OUTGOING_REPORTS = List.of("Avarie - ", "Destockage - ", "Transfert ");

    private StockLotFefoAllocator() {
    }

    /**
     * Returns one line per lot used, each carrying the lot id and lot number. Rows of outgoing
     * reports are skipped. A lot offers its added quantity (quantityModifier) minus what was
     * already withdrawn from it (withdrawnByLotId). What no lot can cover stays on a last line
     * without lot, so the stock check of the caller still sees it. A line that already names its
     * lot, a non-positive quantity or an equipement without lots is returned unsplit.
     */
    public static List<MouvementDetails> allocateVenteLine(MouvementDetails detail, List<HistoriqueApprov> lots,
            ToDoubleFunction<String> withdrawnByLotId) {
        List<MouvementDetails> result = new ArrayList<>();
        if (detail == null) {
            return result;
        }
        // A null quantity is treated as 0, and the line is then returned unsplit.
        double quantite = detail.getQuantite() != null ? detail.getQuantite() : 0.0;
        boolean lotGiven = detail.getHistoriqueApprovId() != null && !detail.getHistoriqueApprovId().isBlank();
        if (lotGiven || quantite <= 0 || lots == null || lots.isEmpty()) {
            // The copy keeps the lot already named on the line.
            result.add(copy(detail, quantite));
            return result;
        }

        // Null lots, lots without id and rows whose title starts with an outgoing-report prefix
        // are dropped.
        List<HistoriqueApprov> ordered = new ArrayList<>(lots.stream().filter(l -> l != null && l.getId() != null
                && OUTGOING_REPORTS.stream().noneMatch(t -> l.getRapportTitre() != null && l.getRapportTitre().startsWith(t))).toList());
        // Sorting a copy leaves the caller's list in its order.
        ordered.sort(FEFO);

        double restant = quantite;
        for (HistoriqueApprov lot : ordered) {
            if (restant <= 0) {
                break;
            }
            // A null or negative quantityModifier offers nothing.
            double ajoute = lot.getQuantityModifier() != null ? Math.max(0.0, lot.getQuantityModifier()) : 0.0;
            // A negative withdrawn amount is treated as 0.
            double disponible = ajoute - Math.max(0.0, withdrawnByLotId.applyAsDouble(lot.getId()));
            if (disponible <= 0) {
                continue;
            }
            // Example: a line of 10 with lots A (4 left), B (3), then C undated (5) gives 4, 3 and
            // 3. Without C, a last line of 3 has no lot.
            double pris = Math.min(restant, disponible);
            MouvementDetails line = copy(detail, pris);
            line.setHistoriqueApprovId(lot.getId());
            // A blank lot number keeps the line's own numeroDeLot from the copy.
            if (lot.getNumeroDeLot() != null && !lot.getNumeroDeLot().isBlank()) {
                line.setNumeroDeLot(lot.getNumeroDeLot());
            }
            result.add(line);
            restant -= pris;
        }

        // The 1e-9 tolerance drops the remainder left by floating-point subtraction.
        if (restant > 1e-9) {
            // This line keeps the detail's lot id, which is null or blank here.
            result.add(copy(detail, restant));
        }
        return result;
    }

    private static MouvementDetails copy(MouvementDetails d, double quantite) {
        // Every field is copied from d except the quantity.
        return new MouvementDetails(d.getEquipementId(), quantite, d.getEquipementType(), d.getPrixAchat(),
                d.getPrixVente(), d.getMargeProduit(), d.getNumeroDeLot(), d.getHistoriqueApprovId(), d.getClientId());
    }
}
