/*
 * Builds a French WhatsApp summary of a structure's takings between a cash-register opening time
 * and closing time, and either sends it or hands it back. Each entry point loads or receives a
 * Structure and goes through buildWhatsAppTemplateRequestForPeriod. That method picks a recipient
 * phone, asks StatsDatasService for financial stats over the window, and renders text via
 * buildNarrativeSummary and its formatting helpers. A missing structure or recipient yields an
 * empty Optional, so nothing is sent and no stats are queried.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.dto.FinancialStatsRequest;
import com.pelralio.suite.store.messaging.core.WhatsAppService;
import com.pelralio.suite.store.messaging.templates.whatsapp.DailyFinancialSummaryWhatsAppTemplate;
import com.pelralio.suite.store.messaging.templates.whatsapp.WhatsAppTemplateRequest;
import com.pelralio.suite.store.models.ProduitStats;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.UserAccount;
import com.pelralio.suite.store.models.dto.FinancialStatsDatas;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.repositories.UserAccountRepository;
import com.pelralio.suite.store.services.StatsDatasService;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class DailyFinancialSummaryService {
    private final StructureRepository structureRepository;
    private final UserAccountRepository userAccountRepository;
    private final StatsDatasService statsDatasService;
    private final WhatsAppService whatsAppService;

    /**
     * If the id is not found, structure stays null; the null check in
     * buildWhatsAppTemplateRequestForPeriod then returns empty, so nothing is sent.
     */
    public void sendDailySummariesForSingleStructures(
            String structureId,
            OffsetDateTime heureOuvertureCaisse,
            OffsetDateTime heureFertureCaisse
    ) {
        Structure structure = null;
        Optional<Structure> structureOpt = this.structureRepository.findById(structureId);
        if (structureOpt.isPresent()) {
            structure = structureOpt.get();
        }

        // Failures from the stats query or the WhatsApp send are logged here and not rethrown to
        // the caller.
        try {
            sendDailySummaryForStructure(structure, heureOuvertureCaisse, heureFertureCaisse);
        } catch (Exception e) {
            log.error("Erreur envoi synthese quotidienne structure={}", structure.getId(), e);
        }
    }

    /**
     * Same build path as the send methods, but only returns the request; a null or blank id
     * short-circuits before the repository is queried.
     */
    public Optional<WhatsAppTemplateRequest> buildWhatsAppClosureRequest(
            String structureId,
            OffsetDateTime heureOuvertureCaisse,
            OffsetDateTime heureFermetureCaisse
    ) {
        if (structureId == null || structureId.isBlank()) {
            return Optional.empty();
        }
        Optional<Structure> structureOpt = this.structureRepository.findById(structureId);
        // flatMap merges both "structure not found" and "structure has no recipient" into one
        // empty result.
        return structureOpt.flatMap(structure -> buildWhatsAppTemplateRequestForPeriod(
                structure,
                heureOuvertureCaisse,
                heureFermetureCaisse
        ));
    }

    /**
     * The log line runs only after sendTemplatedMessage returns, so a send that throws leaves no
     * success entry.
     */
    public void sendDailySummaryForStructure(Structure structure, OffsetDateTime heureOuvertureCaisse, OffsetDateTime heureFemetureCaisse) {
        Optional<WhatsAppTemplateRequest> built = buildWhatsAppTemplateRequestForPeriod(structure, heureOuvertureCaisse, heureFemetureCaisse);
        if (built.isEmpty()) {
            return;
        }
        WhatsAppTemplateRequest waRequest = built.get();

        this.whatsAppService.sendTemplatedMessage(waRequest);
        log.info("Synthese quotidienne WhatsApp envoyee structure={} vers={}", structure.getId(), waRequest.getTo());
    }

    private Optional<WhatsAppTemplateRequest> buildWhatsAppTemplateRequestForPeriod(
            Structure structure,
            OffsetDateTime heureOuvertureCaisse,
            OffsetDateTime heureFemetureCaisse
    ) {
        // The recipient is resolved before any stats are built, so a structure nobody can receive
        // for costs no stats query.
        if (structure == null || structure.getId() == null || structure.getId().isBlank()) {
            return Optional.empty();
        }
        String to = resolveManagerPhone(structure);
        if (to == null || to.isBlank()) {
            log.info("Aucun numero destinataire pour structure={}", structure.getId());
            return Optional.empty();
        }

        // The window is passed to the stats request unchanged; only the narrative text converts it
        // to the server's local zone.
        OffsetDateTime nowUtc = heureFemetureCaisse;
        OffsetDateTime startUtc = heureOuvertureCaisse;

        FinancialStatsRequest request = new FinancialStatsRequest();
        request.setStructureId(structure.getId());
        // A null apiObjetId is sent as an empty string rather than null.
        request.setApiObjetId(structure.getApiObjetId() == null ? "" : structure.getApiObjetId());
        request.setStartDate(startUtc);
        request.setEndDate(nowUtc);
        // Only sales, expenses, equipment invoices, cash funds and transactions are loaded; stock,
        // expiry, sparkline and change computations are switched off because the summary text does
        // not use them.
        request.setIncludeFactures(true);
        request.setIncludeDepenses(true);
        request.setIncludeFactureEquipements(true);
        request.setIncludeFondsCaisse(true);
        request.setIncludeTransactions(true);
        request.setIncludeBonPayment(false);
        request.setIncludeBonCommande(false);
        request.setIncludeProduitsModifPrix(false);
        request.setComputeStockStats(false);
        request.setComputePeremptionStats(false);
        request.setComputeSparklineStats(false);
        request.setComputeChangesStats(false);

        FinancialStatsDatas stats = this.statsDatasService.buildFinancialStats(request);
        String summaryText = buildNarrativeSummary(structure.getName(), startUtc, nowUtc, stats);

        DailyFinancialSummaryWhatsAppTemplate template = DailyFinancialSummaryWhatsAppTemplate.builder()
                .summaryText(summaryText)
                .build();
        return Optional.of(template.toRequest(to));
    }

    /**
     * The structure's own manager WhatsApp number wins. Otherwise the first user returned by the
     * active-users query is used. A number made only of spaces normalizes to blank and also falls
     * through to the user lookup; with no users the result is "", which the caller treats as "no
     * recipient".
     */
    String resolveManagerPhone(Structure structure) {
        String direct = normalizePhone(structure.getNumeroGerantWhatsapp());
        if (!direct.isBlank()) {
            return direct;
        }
        List<UserAccount> users = this.userAccountRepository.findActiveByStructureIdOrderByCreateAtAsc(structure.getId());
        if (users.isEmpty()) {
            return "";
        }
        return normalizePhone(users.getFirst().getPhone());
    }

    private String normalizePhone(String phone) {
        if (phone == null) {
            return "";
        }
        // Strips every plain space, then trims other edge whitespace: " 77 123 45 67 " becomes
        // "771234567".
        return phone.replace(" ", "").trim();
    }

    /**
     * Null stat values count as 0. The excluding-tax amount is derived from collected money, not
     * turnover: encaisse 118000 with tva 18000 gives ht 100000.
     */
    private String buildNarrativeSummary(String structureName, OffsetDateTime startUtc, OffsetDateTime endUtc, FinancialStatsDatas stats) {
        // Shifts both instants into the JVM default zone so the printed dd/MM/yyyy HH:mm matches
        // local wall-clock time.
        OffsetDateTime formatStart = formatLocalOffsetDateTime(startUtc);
        OffsetDateTime formatEnd = formatLocalOffsetDateTime(endUtc);
        double ca = d(stats.getChiffreDaffaire());
        double encaisse = d(stats.getRecetteTotal());
        double impaye = d(stats.getImpayeTotal());
        double tva = d(stats.getTaxeADeduireRecette());
        double ht = encaisse - tva;
        double caisse = d(stats.getEnCaisse());
        double depense = d(stats.getDepenses());

        String structureLabel = (structureName == null || structureName.isBlank()) ? "la structure" : structureName;
        String period = "Pour " + structureLabel + ", sur la periode du " + formatStart.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")) + " au " + formatEnd.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"));

        String topVenduNom = "-";
        double topVenduQte = 0;
        // The first element of each product list is taken as the top product, so the ranking comes
        // from the order StatsDatasService returns.
        if (stats.getProduitLePlusVenduList() != null && !stats.getProduitLePlusVenduList().isEmpty()) {
            ProduitStats p = stats.getProduitLePlusVenduList().getFirst();
            topVenduNom = p.getNom() == null ? "-" : p.getNom();
            // Quantity is printed with %.0f, so 12.6 units appears as "13 unites".
            topVenduQte = p.getQuantite() == null ? 0 : p.getQuantite().doubleValue();
        }

        String topRentNom = "-";
        double topRentMarge = 0;
        if (stats.getProduitLePlusRentableList() != null && !stats.getProduitLePlusRentableList().isEmpty()) {
            ProduitStats p = stats.getProduitLePlusRentableList().getFirst();
            topRentNom = p.getNom() == null ? "-" : p.getNom();
            topRentMarge = d(p.getMargeTotal());
        }

        String split = buildPaymentSplitNarrative(stats);
        // A zero observed margin still yields the positive conclusion; only a negative margin
        // yields the "under pressure" sentence.
        String conclusion = d(stats.getMargeObserve()) >= 0
                ? "Dans l'ensemble, l'activite est bonne et maitrisee."
                : "Dans l'ensemble, l'activite est sous pression et necessite des ajustements.";

        return period + ", le chiffre d'affaires est de "
                + fcfa(ca) + ", dont " + fcfa(encaisse) + " encaisses, avec un impaye de " + fcfa(impaye) + ".\n\n"
                + "La TVA s'eleve a " + fcfa(tva) + " pour un montant hors taxes de " + fcfa(ht) + ".\n\n"
                + "La caisse est a " + fcfa(caisse) + ", et les depenses enregistrees sont de " + fcfa(depense) + ".\n\n"
                + split + "\n\n"
                + "Le produit le plus vendu est " + topVenduNom + " (" + String.format("%.0f", topVenduQte) + " unites), "
                + "et le plus rentable est " + topRentNom + " avec une marge de " + fcfa(topRentMarge) + ".\n\n"
                + conclusion;
    }

    /**
     * Entries are sorted by amount, largest first, with null amounts as 0. For example, cash 5000,
     * orange 12000 and bank 3000 give "...principalement effectues en Orange Money (12000.0 FCFA),
     * avec 5000.0 FCFA par especes et 3000.0 FCFA par banque." A single entry ends right after the
     * first amount.
     */
    private String buildPaymentSplitNarrative(FinancialStatsDatas stats) {
        if (stats.getPayementTypeStats() == null || stats.getPayementTypeStats().isEmpty()) {
            return "Aucune repartition des paiements n'a ete enregistree.";
        }
        List<java.util.Map.Entry<String, Double>> entries = stats.getPayementTypeStats().entrySet().stream()
                .sorted((a, b) -> Double.compare(d(b.getValue()), d(a.getValue())))
                .toList();
        Map.Entry<String, Double> first = entries.getFirst();
        StringBuilder sb = new StringBuilder("Les paiements ont ete principalement effectues en ")
                .append(paymentLabel(first.getKey()))
                .append(" (")
                .append(fcfa(d(first.getValue())))
                .append(")");
        if (entries.size() > 1) {
            sb.append(", avec ");
            for (int i = 1; i < entries.size(); i++) {
                Map.Entry<String, Double> e = entries.get(i);
                // " et " goes only between the second and later items, so four methods read "a,
                // avec b et c et d".
                if (i > 1) sb.append(" et ");
                sb.append(fcfa(d(e.getValue()))).append(" par ").append(paymentLabel(e.getKey()));
            }
            sb.append(".");
        } else {
            sb.append(".");
        }
        return sb.toString();
    }

    /**
     * Matching is a case-insensitive substring test checked in order, so "orange" wins over the
     * later rules. A key matching no rule is returned exactly as given.
     */
    private String paymentLabel(String raw) {
        if (raw == null) return "autre";
        String k = raw.toLowerCase();
        if (k.contains("orange")) return "Orange Money";
        if (k.contains("bank") || k.contains("banque")) return "banque";
        if (k.contains("espece") || k.contains("cash")) return "especes";
        return raw;
    }

    /**
     * One decimal, using the default locale's separator: 1500 prints as "1500.0 FCFA" in an
     * English locale.
     */
    private String fcfa(double value) {
        return String.format("%.1f FCFA", value);
    }

    private double d(Double value) {
        return value == null ? 0.0d : value;
    }

    /**
     * Keeps the same instant but expresses it in the JVM default zone: 18:00+00:00 on a server at
     * +01:00 becomes 19:00+01:00. A null argument throws NullPointerException.
     */
    public static OffsetDateTime formatLocalOffsetDateTime(OffsetDateTime dateTime) {
        return dateTime.atZoneSameInstant(ZoneId.systemDefault()).toOffsetDateTime();
    }
}
