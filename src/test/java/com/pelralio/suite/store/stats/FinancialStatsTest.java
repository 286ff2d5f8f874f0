/*
 * Drives the store's financial statistics end to end against the running application.
 * shopWithSales creates a shop and pushes one day of sales through the sync endpoint. Each test
 * then queries a stats endpoint, the stored-day table, the mail outbox, the startup backfill or
 * the sale-report closing, and checks figures derived from that same fixture. The helpers row,
 * range and day build the request maps, and assertSalesTotals holds the totals that several
 * endpoints must agree on. The SMTP server is static and shared by all tests of the class, so the
 * mail test tells its messages apart by random addresses.
 */
package com.pelralio.suite.store.stats;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.pelralio.suite.store.config.InitStatsDataMigration;
import com.pelralio.suite.store.models.RapportVente;
import com.pelralio.suite.store.services.RapportVenteService;
import com.pelralio.suite.store.services.SyncMessageOutboxService;
import com.pelralio.suite.store.support.ApiTestSupport;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;

/**
 * /api/stats-datas (live, stored, overview, products, details, send-pdf-stats), the start-up
 * backfill of financial_stats_data and the WhatsApp closing summary. Sales reach the server through
 * /api/sync/manual/push, as the desktop sends them; mail goes to a GreenMail SMTP server on 3025.
 */
class FinancialStatsTest extends ApiTestSupport {

    /**
     * Per-method lifecycle is off, so one server runs for the whole class and received messages
     * pile up across tests; lookups must filter by recipient.
     */
    @RegisterExtension
    static GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP).withPerMethodLifecycle(false);

    /** The day of the pushed sales: yesterday (UTC), so every test range lies wholly in the past. */
    private static final LocalDate DAY = LocalDate.now(ZoneOffset.UTC).minusDays(1);

    /**
     * Used to backdate rows and to read the stored tables directly, without going through the API.
     */
    @Autowired
    private JdbcTemplate jdbc;

    /**
     * Drained by hand in the mail test, so the queued message is sent before the inbox is checked.
     */
    @Autowired
    private SyncMessageOutboxService outbox;

    /**
     * Invoked directly, twice, to check that the backfill takes effect once per structure.
     */
    @Autowired
    private InitStatsDataMigration initStatsDataMigration;

    /**
     * Creates and then updates a sale report; setting the closing time is what leads to the
     * WhatsApp summary.
     */
    @Autowired
    private RapportVenteService rapportVenteService;

    /**
     * The two identifiers that every stats request and every synced row must carry.
     */
    private record Shop(String id, String apiObjetId) { }

    /**
     * A shop (VAT 18%) created two days before DAY, holding one product (10 left, cost 100, margin
     * 20%) and DAY's sales: F-1 paid 276 cash (2 x the product at 138), F-2 offered 50, F-3 unpaid
     * 100 with 40 paid by Orange Money.
     */
    private Shop shopWithSales(Map<String, Object> extra) throws Exception {
        // A random name and apiObjetId keep shops from different tests apart in the shared
        // database; extra is applied afterwards, so it can add or override fields.
        Map<String, Object> body = new LinkedHashMap<>(Map.of("name", "Boutique " + UUID.randomUUID(),
                "apiObjetId", UUID.randomUUID().toString(), "tva", 18));
        body.putAll(extra);
        JsonNode s = ok(HttpMethod.POST, "/api/structure", body);
        Shop shop = new Shop(s.get("id").asText(), s.get("apiObjetId").asText());
        // Backdates the shop's creation to noon two days before DAY; the stored-day and backfill
        // tests expect days starting from that date.
        jdbc.update("UPDATE structure SET create_at = ? WHERE id = ?",
                Timestamp.from(DAY.minusDays(2).atTime(12, 0).toInstant(ZoneOffset.UTC)), shop.id());

        // Every pushed row gets noon of DAY in UTC, so it falls inside day(shop) whatever the
        // local zone.
        String at = DAY.atTime(12, 0).atOffset(ZoneOffset.UTC).toString();
        String e = id(), f1 = id(), f2 = id(), f3 = id(), fe = id(), t1 = id(), t2 = id();
        List<Map<String, Object>> changes = new ArrayList<>();
        // Stock figures follow from this row: 10 units left at cost 100 give 1000, and the 2 units
        // sold at 138 each make F-1's 276.
        changes.add(change("equipement", row(shop, at, "id", e, "name", "Savon", "equipement_type", "PRODUIT",
                "prix", 100.0, "marge_produit", 20.0, "qte_restante", 10.0, "qte_alert_stock", 3.0)));
        changes.add(change("facture", row(shop, at, "id", f1, "no_facture", "F-1", "facture_status", "PAYE",
                "montant_total", 276.0, "montant_total_ht", 233.9, "remise", 0.0)));
        changes.add(change("facture", row(shop, at, "id", f2, "no_facture", "F-2", "facture_status", "OFFERT",
                "montant_total", 50.0, "montant_total_ht", 50.0)));
        changes.add(change("facture", row(shop, at, "id", f3, "no_facture", "F-3", "facture_status", "NON_PAYE",
                "montant_total", 100.0, "montant_total_ht", 100.0)));
        // The only invoice line: F-2 and F-3 carry no product, so product stats and the cost of
        // goods out count only these 2 units.
        changes.add(change("facture_equipement", row(shop, at, "id", fe, "facture_id", f1, "equipement_id", e,
                "name", "Savon", "equipement_type", "PRODUIT", "prix", 100.0, "marge_produit", 20.0,
                "qte_selectionne", 2.0, "remise_prix", 0.0)));
        changes.add(change("transaction", row(shop, at, "id", t1, "facture_id", f1, "montant", 276.0,
                "payement_type", "ESPECE", "transaction_type", "VENTE", "is_recouvrement", false)));
        changes.add(change("transaction", row(shop, at, "id", t2, "facture_id", f3, "montant", 40.0,
                "payement_type", "ORANGE_MONEY", "transaction_type", "VENTE", "is_recouvrement", false)));
        // The table list names referenced tables before the ones that point to them: invoice lines
        // refer to an invoice and a product, and transactions refer to an invoice.
        JsonNode pushed = push(id(), shop.id(), List.of("equipement", "facture", "facture_equipement", "transaction"), changes);
        // All seven changes must be applied; a conflict here would skew every figure checked
        // later.
        assertThat(pushed.get("appliedCount").asInt()).isEqualTo(changes.size());
        return shop;
    }

    private static String id() {
        return UUID.randomUUID().toString();
    }

    /**
     * Starts from the identity and timestamp columns, then adds the varargs as name/value pairs,
     * so the caller's columns override them; an odd count throws ArrayIndexOutOfBoundsException on
     * the last name.
     */
    private static Map<String, Object> row(Shop shop, String at, Object... columns) {
        Map<String, Object> row = new LinkedHashMap<>(Map.of("structure_id", shop.id(), "api_objet_id", shop.apiObjetId(),
                "create_at", at, "update_at", at));
        for (int i = 0; i < columns.length; i += 2) row.put((String) columns[i], columns[i + 1]);
        return row;
    }

    /**
     * Builds a stats request body; dates go as ISO-8601 strings with their offset, as
     * OffsetDateTime.toString gives them.
     */
    private static Map<String, Object> range(Shop shop, OffsetDateTime start, OffsetDateTime end) {
        return Map.of("structureId", shop.id(), "apiObjetId", shop.apiObjetId(),
                "startDate", start.toString(), "endDate", end.toString());
    }

    private static Map<String, Object> day(Shop shop) {
        // Covers DAY from 00:00:00 to 23:59:59 UTC, which includes the noon timestamps of the
        // pushed rows.
        return range(shop, DAY.atStartOfDay().atOffset(ZoneOffset.UTC), DAY.atTime(23, 59, 59).atOffset(ZoneOffset.UTC));
    }

    /** The sales totals of DAY, as shopWithSales stores them. */
    private static void assertSalesTotals(JsonNode r) {
        // 426 = 276 + 50 + 100: all three invoices, the offered one included.
        assertThat(r.get("chiffreDaffaire").asDouble()).isEqualTo(426.0);
        // 316 = 276 paid in cash on F-1 + 40 paid by Orange Money on F-3.
        assertThat(r.get("totalTransactions").asDouble()).isEqualTo(316.0);
        assertThat(r.get("enCaisse").asDouble()).isEqualTo(316.0);
        // 60 = F-3's 100 less the 40 already paid.
        assertThat(r.get("impayeTotal").asDouble()).isEqualTo(60.0);
        assertThat(r.get("offert").asDouble()).isEqualTo(50.0);
        // 42.1 = 276 − 233.9, F-1's total less its pre-tax total.
        assertThat(r.get("taxeADeduireRecette").asDouble()).isCloseTo(42.1, within(1e-6));
        // With VAT at 18%, 138 / 1.18 ≈ 116.95 before tax; less the cost of 100, times 2 units,
        // this gives ≈ 33.90.
        assertThat(r.get("margeTheorique").asDouble()).isCloseTo(2 * (138 / 1.18 - 100), within(1e-6));
        // 200 = 2 units × cost 100.
        assertThat(r.get("totalAchatProduitSortie").asDouble()).isEqualTo(200.0);
        // The keys are the pushed payement_type values.
        assertThat(r.get("payementTypeStats").get("ESPECE").asDouble()).isEqualTo(276.0);
        assertThat(r.get("payementTypeStats").get("ORANGE_MONEY").asDouble()).isEqualTo(40.0);
    }

    @Test
    void financialAndOverviewGiveTheTotalsOfThePushedSales() throws Exception {
        Shop shop = shopWithSales(Map.of());

        JsonNode full = ok(HttpMethod.POST, "/api/stats-datas/financial", day(shop));
        assertSalesTotals(full);
        // 1380 = 10 units left × 138, while the 1000 below is 10 × cost 100.
        assertThat(full.get("stockAmount").asDouble()).isCloseTo(1380.0, within(1e-6));
        assertThat(full.get("stockMerchandiseAmount").asDouble()).isEqualTo(1000.0);
        assertThat(full.get("nbrDesignation").asInt()).isEqualTo(1);
        // With 10 left against an alert level of 3, the single product counts as normal stock.
        assertThat(full.get("stockNormal").asInt()).isEqualTo(1);
        // A one-day range gives 24 points.
        assertThat(json.convertValue(full.get("sparklineRecetteData"), List.class)).hasSize(24).contains(100);
        // Over 30 days the points are weeks counted from the start of the range.
        JsonNode month = ok(HttpMethod.POST, "/api/stats-datas/financial",
                range(shop, DAY.minusDays(29).atStartOfDay().atOffset(ZoneOffset.UTC), DAY.atTime(23, 59, 59).atOffset(ZoneOffset.UTC)));
        // DAY is 29 days after the range start, and 29 / 7 = 4 in integer division, so the day's
        // value lands at index 4.
        assertThat(json.convertValue(month.get("sparklineRecetteData"), List.class)).hasSize(8).element(4).isEqualTo(100);

        JsonNode overview = ok(HttpMethod.POST, "/api/stats-datas/financial/overview", day(shop));
        assertSalesTotals(overview);
        // The overview leaves the per-product list empty; products have their own endpoint.
        assertThat(overview.get("produitStatsList")).isEmpty();

        // A range with no sale gives zeros; a reversed range is refused.
        OffsetDateTime longAgo = OffsetDateTime.of(2020, 1, 1, 0, 0, 0, 0, ZoneOffset.UTC);
        // A 2020 range predates the shop, so it holds no sale.
        JsonNode empty = ok(HttpMethod.POST, "/api/stats-datas/financial", range(shop, longAgo, longAgo.plusDays(30)));
        assertThat(empty.get("chiffreDaffaire").asDouble()).isZero();
        assertThat(empty.get("impayeTotal").asDouble()).isZero();
        assertThat(empty.get("payementTypeStats")).isEmpty();
        // A start after the end must give 400.
        call(HttpMethod.POST, "/api/stats-datas/financial", range(shop, longAgo.plusDays(30), longAgo))
                .andExpect(status().isBadRequest());
    }

    @Test
    void productsAndDetailsSplitTheSalesByProductAndByStatus() throws Exception {
        Shop shop = shopWithSales(Map.of());

        JsonNode products = ok(HttpMethod.POST, "/api/stats-datas/financial/products", day(shop));
        JsonNode savon = products.get("produitStatsList").get(0);
        assertThat(products.get("produitStatsList")).hasSize(1);
        assertThat(savon.get("nom").asText()).isEqualTo("Savon");
        assertThat(savon.get("quantite").asDouble()).isEqualTo(2.0);
        // 276 is the line's full price: 2 × 138.
        assertThat(savon.get("prixTotal").asDouble()).isCloseTo(276.0, within(1e-6));
        assertThat(savon.get("margeTotal").asDouble()).isCloseTo(2 * (138 / 1.18 - 100), within(1e-6));
        assertThat(products.get("factureEquipementsList")).hasSize(1);

        // Offered invoices go to their own list, out of the regular one.
        JsonNode details = ok(HttpMethod.POST, "/api/stats-datas/financial/details", day(shop));
        // F-1 (paid) and F-3 (unpaid) share the regular list; their order is not fixed, hence the
        // check in any order.
        assertThat(details.get("facturesList").findValuesAsText("noFacture")).containsExactlyInAnyOrder("F-1", "F-3");
        assertThat(details.get("facturesOfferList").findValuesAsText("noFacture")).containsExactly("F-2");
        assertThat(details.get("facturesDegustationList")).isEmpty();

        // The invoice search narrows the details as it narrows the full figures.
        Map<String, Object> search = new LinkedHashMap<>(day(shop));
        // Matched here against invoice numbers: F-3 leaves only that invoice.
        search.put("filter", "F-3");
        assertThat(ok(HttpMethod.POST, "/api/stats-datas/financial/details", search).get("facturesList")
                .findValuesAsText("noFacture")).containsExactly("F-3");
    }

    @Test
    void storedFiguresAreKeptPerDayAndSummed() throws Exception {
        Shop shop = shopWithSales(Map.of());
        // Two days, DAY−1 and DAY; the first has no sales but falls after the backdated creation.
        Map<String, Object> twoDays = range(shop, DAY.minusDays(1).atStartOfDay().atOffset(ZoneOffset.UTC),
                DAY.atTime(23, 59, 59).atOffset(ZoneOffset.UTC));

        // This endpoint stores each day of the range in financial_stats_data as well as returning
        // the sum.
        assertSalesTotals(ok(HttpMethod.POST, "/api/stats-datas/financial/get", twoDays));
        String stored = "SELECT stat_date, chiffre_daffaire FROM financial_stats_data WHERE structure_id = ? ORDER BY stat_date";
        List<Map<String, Object>> days = jdbc.queryForList(stored, shop.id());
        // One row per day, the empty day included.
        assertThat(days).extracting(d -> d.get("stat_date").toString())
                .containsExactly(DAY.minusDays(1).toString(), DAY.toString());
        // The second row is DAY and carries the full 426.
        assertThat(days.get(1).get("chiffre_daffaire")).isEqualTo(426.0);

        // Past days are final: asked again they are read back, not stored a second time.
        assertSalesTotals(ok(HttpMethod.POST, "/api/stats-datas/financial/get", twoDays));
        // Still two rows after the second request.
        assertThat(jdbc.queryForList(stored, shop.id())).hasSize(2);
    }

    @Test
    void sendPdfStatsMailsThePdfToTheReportAddresses() throws Exception {
        // Random addresses keep this test's mail apart in the shared SMTP server.
        String boss = "boss-" + UUID.randomUUID() + "@example.com";
        String compta = "compta-" + UUID.randomUUID() + "@example.com";
        // emailsRapport takes a comma-separated list, and both addresses must get the mail.
        Shop shop = shopWithSales(Map.of("emailsRapport", boss + ", " + compta));
        // A PDF starts with a binary comment line, so it travels base64-encoded, byte for byte.
        byte[] pdf = {'%', 'P', 'D', 'F', '-', '1', '.', '4', '\n', '%', (byte) 0xE2, (byte) 0xE3, (byte) 0xCF, (byte) 0xD3, '\n', '%', '%', 'E', 'O', 'F'};

        // fileName sets the attachment's name, which is checked below against the received parts.
        mvc.perform(multipart("/api/stats-datas/send-pdf-stats")
                        .file(new MockMultipartFile("file", "stats.pdf", "application/pdf", pdf))
                        .param("structureId", shop.id())
                        .param("fileName", "rapport-jour.pdf"))
                .andExpect(status().isOk());
        // The endpoint only queues the mail; this sends pending outbox messages now, so the SMTP
        // check needs no waiting.
        outbox.processPendingMessages();

        for (String to : List.of(boss, compta)) {
            // Matches on the first recipient only; getAllRecipients can throw MessagingException,
            // so any failure counts as no match.
            MimeMessage mail = Arrays.stream(smtp.getReceivedMessages())
                    .filter(m -> { try { return m.getAllRecipients()[0].toString().equals(to); } catch (Exception e) { return false; } })
                    .findFirst().orElseThrow(() -> new AssertionError("aucun mail pour " + to));
            Multipart parts = (Multipart) mail.getContent();
            Part attachment = null;
            // Scans every part, since the test does not fix the attachment's position in the
            // multipart.
            for (int i = 0; i < parts.getCount(); i++) {
                if ("rapport-jour.pdf".equals(parts.getBodyPart(i).getFileName())) attachment = parts.getBodyPart(i);
            }
            assertThat(attachment).as("piece jointe").isNotNull();
            // The bytes must come back identical, which shows the binary content survived the
            // encoding.
            assertThat(attachment.getInputStream().readAllBytes()).isEqualTo(pdf);
        }
        // A single outbox row covers both addresses and is marked SENT after processing.
        assertThat(jdbc.queryForList("SELECT status FROM sync_message_outbox WHERE structure_id = ?", String.class, shop.id()))
                .containsExactly("SENT");

        // Without a PDF, or for a structure without report address, nothing is queued.
        mvc.perform(multipart("/api/stats-datas/send-pdf-stats").param("structureId", shop.id()))
                .andExpect(status().isBadRequest());
        // A fresh shop with no report address; the PDF is valid, so the 404 can only come from the
        // missing address.
        Shop silent = shopWithSales(Map.of());
        mvc.perform(multipart("/api/stats-datas/send-pdf-stats")
                        .file(new MockMultipartFile("file", "stats.pdf", "application/pdf", pdf))
                        .param("structureId", silent.id()))
                .andExpect(status().isNotFound());
    }

    @Test
    void startupMigrationFillsTheStoredDaysOnce() throws Exception {
        Shop shop = shopWithSales(Map.of());
        // sync_local_context is shared with the rest of the suite, so its CURRENT row is saved
        // here and restored in finally.
        List<Map<String, Object>> savedContext = jdbc.queryForList("SELECT * FROM sync_local_context WHERE id = 'CURRENT'");
        try {
            // The backfill runs for the desktop's current structure, into an empty table.
            jdbc.update("DELETE FROM sync_local_context WHERE id = 'CURRENT'");
            jdbc.update("INSERT INTO sync_local_context (id, structure_id, updated_at) VALUES ('CURRENT', ?, now())",
                    UUID.fromString(shop.id()));
            // Clears every structure's stored days, so the backfill starts from an empty table.
            jdbc.update("DELETE FROM financial_stats_data");

            initStatsDataMigration.init();
            String days = "SELECT stat_date, chiffre_daffaire, update_at FROM financial_stats_data WHERE structure_id = ? ORDER BY stat_date";
            List<Map<String, Object>> first = jdbc.queryForList(days, shop.id());
            // Days run from the backdated creation, DAY−2, up to DAY+1, which is today in UTC
            // because DAY is yesterday.
            assertThat(first).extracting(d -> d.get("stat_date").toString()).containsExactly(
                    DAY.minusDays(2).toString(), DAY.minusDays(1).toString(), DAY.toString(), DAY.plusDays(1).toString());
            // Index 2 is DAY, the day of the sales.
            assertThat(first.get(2).get("chiffre_daffaire")).isEqualTo(426.0);
            // The run is recorded under the structure id followed by a fixed migration key.
            assertThat(jdbc.queryForObject("SELECT count(*) FROM app_startup_migration WHERE id = ?", Long.class,
                    shop.id() + ":init-financial-stats-data-v1")).isEqualTo(1L);

            // A second run finds that record, so the rows, update_at included, must stay exactly
            // as they were.
            initStatsDataMigration.init();
            assertThat(jdbc.queryForList(days, shop.id())).isEqualTo(first);
        } finally {
            jdbc.update("DELETE FROM sync_local_context WHERE id = 'CURRENT'");
            // Puts back whatever CURRENT row existed before, with all its columns; if there was
            // none, nothing is inserted.
            for (Map<String, Object> row : savedContext) {
                jdbc.update("INSERT INTO sync_local_context (id, structure_id, user_id, abonnement_id, updated_at) VALUES (?, ?, ?, ?, ?)",
                        row.get("id"), row.get("structure_id"), row.get("user_id"), row.get("abonnement_id"), row.get("updated_at"));
            }
        }
    }

    @Test
    void closingASaleReportSendsTheWhatsAppSummary() throws Exception {
        // A fresh phone number singles out this test's message among all the WhatsApp messages
        // received.
        String phone = newPhone();
        Shop shop = shopWithSales(Map.of("numeroGerantWhatsapp", phone));
        RapportVente rapport = new RapportVente();
        rapport.setStructureId(shop.id());
        // The report must exist before its opening and closing times are set by the update below.
        rapport = rapportVenteService.createRapportVente(rapport);

        rapport.setDateOuvertureCaisse(DAY.atTime(7, 0).atOffset(ZoneOffset.UTC));
        rapport.setDateFermetureCaisse(DAY.atTime(20, 0).atOffset(ZoneOffset.UTC));
        rapportVenteService.updateRapportVente(rapport);

        // Sent after the commit on the task executor: wait for the WhatsApp stand-in to get it.
        String text = null;
        // Polls up to 60 times, 500 ms apart, so it waits about 30 seconds before giving up.
        for (int i = 0; i < 60 && text == null; i++) {
            for (JsonNode m : whatsAppMessages()) {
                if (phone.equals(m.get("to").asText()) && "synthese_financiere_quotidienne".equals(m.get("template").asText())) {
                    // findValue searches the whole body tree and returns the first text field.
                    text = m.get("body").findValue("text").asText();
                }
            }
            if (text == null) Thread.sleep(500);
        }
        // [.,] accepts either decimal separator, so the figures match whichever locale formats
        // them; 426, 316 and 60 are the totals from assertSalesTotals.
        assertThat(text).as("synthese WhatsApp").isNotNull()
                .containsPattern("chiffre d'affaires est de 426[.,]0 FCFA, dont 316[.,]0 FCFA encaisses, avec un impaye de 60[.,]0 FCFA")
                .contains("Le produit le plus vendu est Savon (2 unites)");
    }
}
