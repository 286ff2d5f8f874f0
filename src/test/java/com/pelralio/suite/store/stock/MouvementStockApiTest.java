/*
 * Exercises the stock-movement endpoints on fresh shops built by the StockApiTestSupport helpers
 * (shop, produit, creation, body, line, post, get, qte). Each test makes its own Shop with two
 * structures, s1 and s2, and its own products, so stock counts never mix between tests. Assertions
 * check each movement answer and then the remaining quantity read through qte. The journal reads
 * are pages whose content and totalElements are inspected, and sumOf adds their quantities for one
 * product and reason.
 */
package com.pelralio.suite.store.stock;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.pelralio.suite.store.repositories.HistoriqueApprovRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;

/** Jobs of /api/mouvement-stock: stock in and out, the journal reads, the inventory, deletion, rebon, regression. */
class MouvementStockApiTest extends StockApiTestSupport {

    private static final String BASE = "/api/mouvement-stock";

    /**
     * Used to look up the lot behind each sale and read its expiry date.
     */
    @Autowired
    private HistoriqueApprovRepository historiqueApprovRepository;

    /**
     * Used to overwrite a stored quantity directly so the regression endpoint has something to
     * repair.
     */
    @Autowired
    private JdbcTemplate jdbc;

    @Test
    void creationRestockageVenteEtJournal() throws Exception {
        Shop shop = shop();
        // The last number is the selling price, as the creation movement's prixVente of 150.0
        // shows.
        String savon = produit(shop, "Savon", 100, 150);
        String riz = produit(shop, "Riz", 500, 600);

        JsonNode creation = creation(shop, savon, 10);
        assertThat(creation.get("mouvementRaisonType").asText()).isEqualTo("creationProduit");
        assertThat(creation.get("mouvementType").asText()).isEqualTo("AJOUT");
        assertThat(creation.get("prixVente").asDouble()).isEqualTo(150.0);
        creation(shop, riz, 20);

        JsonNode restock = post(BASE + "/restockage", body(shop, shop.s1(), List.of(
                Map.of("equipementId", savon, "quantityAjouter", 5), Map.of("equipementId", riz, "quantityAjouter", 5))));
        // Remaining quantities come back in request order: 10 + 5 = 15 for savon and 20 + 5 = 25
        // for riz.
        assertThat(restock.findValuesAsText("qteRestante")).containsExactly("15.0", "25.0");

        assertThat(post(BASE + "/vente", body(shop, shop.s1(), List.of(line(savon, 7), line(riz, 3)))).asBoolean()).isTrue();
        // After the sale: 15 − 7 = 8 for savon and 25 − 3 = 22 for riz.
        assertThat(qte(shop.s1(), savon)).isEqualTo(8.0);
        assertThat(qte(shop.s1(), riz)).isEqualTo(22.0);

        // Journal of the structure: every movement, newest first by default, oldest first on request.
        JsonNode all = get(BASE + "?structureId=" + shop.s1() + "&size=50");
        assertThat(sumOf(all, savon, "vente")).isEqualTo(7.0);
        assertThat(sumOf(all, riz, "restockage")).isEqualTo(5.0);
        // Sorting oldest first with a page of one row still reports the same totalElements as the
        // full read, so paging does not change the count.
        JsonNode oldest = get(BASE + "?structureId=" + shop.s1() + "&sortBy=createAt&isAscending=true&size=1");
        assertThat(oldest.get("totalElements").asInt()).isEqualTo(all.get("totalElements").asInt());
        assertThat(oldest.get("content").get(0).get("quantite").asDouble()).isZero();
        // A start date far in the future leaves the journal empty.
        assertThat(get(BASE + "?structureId=" + shop.s1() + "&startDate=2999-01-01T00:00:00Z").get("totalElements").asInt()).isZero();

        String id = creation.get("id").asText();
        assertThat(get(BASE + "/" + id + "?structureId=" + shop.s1()).get("quantite").asDouble()).isEqualTo(10.0);
        // The same movement read with the other structure's id is not found, so reads are scoped
        // to the structure.
        call(HttpMethod.GET, BASE + "/" + id + "?structureId=" + shop.s2(), null).andExpect(status().isNotFound());
        // The per-product read gives the product's creation movement.
        JsonNode first = get(BASE + "/equipement/" + riz + "?structureId=" + shop.s1());
        assertThat(first.get("equipementId").asText()).isEqualTo(riz);
        assertThat(first.get("mouvementRaisonType").asText()).isEqualTo("creationProduit");
    }

    @Test
    void venteAuDelaDuStockOuProduitInconnu() throws Exception {
        Shop shop = shop();
        String savon = produit(shop, "Savon", 100, 150);
        String riz = produit(shop, "Riz", 500, 600);
        creation(shop, savon, 5);
        creation(shop, riz, 5);

        // One short line rolls the whole sale back.
        call(HttpMethod.POST, BASE + "/vente", body(shop, shop.s1(), List.of(line(riz, 1), line(savon, 100))))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message", Matchers.containsString("(100.0) est sup")));
        // riz stays at 5 even though its line was valid and came first.
        assertThat(qte(shop.s1(), riz)).isEqualTo(5.0);

        // body returns a mutable map, so the flag can be added. With isRetraitNegative the sale
        // may go below zero: 5 − 8 = −3.
        Map<String, Object> negative = body(shop, shop.s1(), List.of(line(savon, 8)));
        negative.put("isRetraitNegative", true);
        post(BASE + "/vente", negative);
        assertThat(qte(shop.s1(), savon)).isEqualTo(-3.0);

        // A product unknown to the structure is sold as a trace; other movements refuse it.
        String inconnu = UUID.randomUUID().toString();
        // The unknown product's sale is accepted and shows up among the vente movements.
        assertThat(post(BASE + "/vente", body(shop, shop.s1(), List.of(line(inconnu, 2)))).asBoolean()).isTrue();
        JsonNode ventes = get(BASE + "/by-raison-type?structureId=" + shop.s1() + "&mouvementRaisonType=vente");
        assertThat(sumOf(ventes, inconnu, "vente")).isEqualTo(2.0);
        // Avarie and creation-produit with the same unknown product give 404.
        call(HttpMethod.POST, BASE + "/avarie", body(shop, shop.s1(), List.of(line(inconnu, 1)))).andExpect(status().isNotFound());
        Map<String, Object> creationInconnue = body(shop, shop.s1(), null);
        creationInconnue.put("detail", line(inconnu, 1));
        call(HttpMethod.POST, BASE + "/creation-produit", creationInconnue).andExpect(status().isNotFound());
    }

    @Test
    void venteSuitLesLotsParPeremption() throws Exception {
        Shop shop = shop();
        String lait = produit(shop, "Lait", 100, 150);
        // The later-expiring lot is added first, so the sale must choose lots by expiry date, not
        // by insertion order.
        post(BASE + "/restockage", body(shop, shop.s1(), List.of(
                Map.of("equipementId", lait, "quantityAjouter", 5, "perimeAt", "2031-06-30T00:00:00Z"))));
        post(BASE + "/restockage", body(shop, shop.s1(), List.of(
                Map.of("equipementId", lait, "quantityAjouter", 5, "perimeAt", "2031-02-28T00:00:00Z"))));
        // the avarie's report row is no lot to sell from
        post(BASE + "/avarie", body(shop, shop.s1(), List.of(line(lait, 2))));

        // Trace: 10 in stock, minus 2 for the avarie, leaves 8. The sale of 7 takes all 5 from the
        // February lot and 2 from the June lot, leaving 1.
        post(BASE + "/vente", body(shop, shop.s1(), List.of(line(lait, 7))));

        JsonNode ventes = get(BASE + "/by-raison-type?structureId=" + shop.s1() + "&mouvementRaisonType=vente");
        Map<String, Double> parPeremption = new HashMap<>();
        for (JsonNode m : ventes.get("content")) {
            // Each sale movement points to its lot. The expiry is cut to a yyyy-MM-dd date taken
            // in UTC through toInstant.
            String lot = historiqueApprovRepository.findById(m.get("historiqueApprovId").asText()).orElseThrow()
                    .getPerimeAt().toInstant().toString().substring(0, 10);
            // merge adds the quantities when several sale rows draw from the same lot.
            parPeremption.merge(lot, m.get("quantite").asDouble(), Double::sum);
        }
        assertThat(parPeremption).containsExactlyInAnyOrderEntriesOf(Map.of("2031-02-28", 5.0, "2031-06-30", 2.0));
        assertThat(qte(shop.s1(), lait)).isEqualTo(1.0);
    }

    @Test
    void avariePeremptionRetourDestockageEtRecherches() throws Exception {
        Shop shop = shop();
        String savon = produit(shop, "Savon", 100, 150);
        creation(shop, savon, 10);

        // Trace: 10 − 1 avarie = 9, − 2 peremption = 7, + 1 retour = 8, − 3 destockage = 5.
        assertThat(post(BASE + "/avarie", body(shop, shop.s1(), List.of(line(savon, 1)))).get(0).get("qteRestante").asDouble()).isEqualTo(9.0);
        assertThat(post(BASE + "/peremption", body(shop, shop.s1(), List.of(line(savon, 2)))).get(0).get("qteRestante").asDouble()).isEqualTo(7.0);
        assertThat(post(BASE + "/retour-produit", body(shop, shop.s1(), List.of(line(savon, 1)))).get(0).get("qteRestante").asDouble()).isEqualTo(8.0);
        assertThat(post(BASE + "/destockage", body(shop, shop.s1(), List.of(Map.of("equipementId", savon, "quantityAjouter", 3))))
                .get(0).get("qteRestante").asDouble()).isEqualTo(5.0);
        // An avarie of 6 with only 5 left is refused, and the stock stays at 5.
        call(HttpMethod.POST, BASE + "/avarie", body(shop, shop.s1(), List.of(line(savon, 6)))).andExpect(status().isBadRequest());
        assertThat(qte(shop.s1(), savon)).isEqualTo(5.0);

        String q = "?structureId=" + shop.s1();
        JsonNode retraits = get(BASE + "/by-type" + q + "&mouvementType=RETRAIT");
        // Three withdrawals: the avarie, the peremption and the destockage. The product return
        // counts as an AJOUT, as the next two reads show.
        assertThat(retraits.get("totalElements").asInt()).isEqualTo(3);
        assertThat(sumOf(retraits, savon, "destockage")).isEqualTo(3.0);
        JsonNode retours = get(BASE + "/by-type-and-raison" + q + "&mouvementType=AJOUT&mouvementRaisonType=retourProduit");
        assertThat(retours.get("totalElements").asInt()).isEqualTo(1);
        assertThat(get(BASE + "/by-type-and-raison" + q + "&mouvementType=RETRAIT&mouvementRaisonType=retourProduit")
                .get("totalElements").asInt()).isZero();
        assertThat(get(BASE + "/by-raison-type" + q + "&mouvementRaisonType=peremption").get("content").get(0).get("quantite").asDouble())
                .isEqualTo(2.0);

        Map<String, Object> liste = Map.of("structureId", shop.s1(), "mouvementRaisonTypes", List.of("avarie", "peremption"),
                "sortBy", "quantite", "isAscending", true);
        // Sorted ascending by quantite, so the avarie of 1 comes before the peremption of 2. A
        // product id that has no movements gives an empty page.
        JsonNode pertes = post(BASE + "/by-raison-type-list?equipementIds=" + savon, liste);
        assertThat(pertes.get("content").findValuesAsText("quantite")).containsExactly("1.0", "2.0");
        assertThat(post(BASE + "/by-raison-type-list?equipementIds=" + UUID.randomUUID(), liste).get("totalElements").asInt()).isZero();
        // The copy is needed because Map.of is immutable and the filter must be added.
        Map<String, Object> filtre = new HashMap<>(liste);
        filtre.put("filter", "savon");
        // The filter "savon" finds the product named "Savon", so the match ignores case.
        assertThat(post(BASE + "/by-raison-type-list", filtre).get("totalElements").asInt()).isEqualTo(2);
        filtre.put("filter", "inexistant");
        assertThat(post(BASE + "/by-raison-type-list", filtre).get("totalElements").asInt()).isZero();
    }

    @Test
    void inventaireEtSuppressionDeFacture() throws Exception {
        Shop shop = shop();
        String savon = produit(shop, "Savon", 100, 150);
        String riz = produit(shop, "Riz", 500, 600);
        creation(shop, savon, 10);
        post(BASE + "/restockage", body(shop, shop.s1(), List.of(Map.of("equipementId", savon, "quantityAjouter", 5))));
        post(BASE + "/vente", body(shop, shop.s1(), List.of(line(savon, 3))));
        post(BASE + "/avarie", body(shop, shop.s1(), List.of(line(savon, 1))));
        // delete-facture gives back 1 unit: 10 + 5 − 3 − 1 + 1 = 12.
        assertThat(post(BASE + "/delete-facture", body(shop, shop.s1(), List.of(line(savon, 1)))).asBoolean()).isTrue();
        assertThat(qte(shop.s1(), savon)).isEqualTo(12.0);

        String url = BASE + "/inventaire-stats?structureId=" + shop.s1() + "&start=2000-01-01T00:00:00Z&end=2999-01-01T00:00:00Z";
        JsonNode stats = get(url);
        // riz is listed too, though it had no movement.
        assertThat(stats.get("totalElements").asInt()).isEqualTo(2);
        JsonNode s = stats.get("content").get(0);
        assertThat(s.get("equipementId").asText()).isEqualTo(savon);
        assertThat(s.get("qteAjoute").asDouble()).isEqualTo(15.0);
        assertThat(s.get("qteEnleve").asDouble()).isEqualTo(3.0);
        // qteActuelle matches the stored remaining quantity checked above.
        assertThat(s.get("qteActuelle").asDouble()).isEqualTo(12.0);
        assertThat(s.get("nbreArticleVendu").asDouble()).isEqualTo(2.0);
        assertThat(stats.get("content").get(1).get("equipementId").asText()).isEqualTo(riz);

        // The name filter and the name sort leave only riz.
        JsonNode filtre = get(url + "&filter=riz&sortBy=nomProduits&isAscending=true");
        assertThat(filtre.get("totalElements").asInt()).isEqualTo(1);
        assertThat(filtre.get("content").get(0).get("equipementId").asText()).isEqualTo(riz);
        // A window starting in 2998 holds no movements, so qteAjoute is 0 while qteActuelle still
        // shows 12. The current quantity does not depend on the window.
        JsonNode plusTard = get(url.replace("start=2000", "start=2998")).get("content").get(0);
        assertThat(plusTard.get("qteAjoute").asDouble()).isZero();
        assertThat(plusTard.get("qteActuelle").asDouble()).isEqualTo(12.0);
    }

    @Test
    void ajoutRetraitEtSuppressionDeMouvement() throws Exception {
        Shop shop = shop();
        String riz = produit(shop, "Riz", 500, 600);
        creation(shop, riz, 10);

        // A HashMap lets the withdrawal copy this body and override some of its fields.
        Map<String, Object> ajout = new HashMap<>(Map.of("structureId", shop.s1(), "equipementId", riz, "employerId", shop.user(),
                "quantite", 4, "equipementType", "PRODUIT", "mouvementType", "AJOUT", "mouvementRaisonType", "ajout"));
        // This endpoint answers 201, so the response is read from the raw call.
        JsonNode mouvement = json.readTree(call(HttpMethod.POST, BASE, ajout).andExpect(status().isCreated())
                .andReturn().getResponse().getContentAsString());
        // The movement's apiObjetId is set to the structure id.
        assertThat(mouvement.get("apiObjetId").asText()).isEqualTo(shop.s1());
        assertThat(qte(shop.s1(), riz)).isEqualTo(14.0);

        Map<String, Object> retrait = new HashMap<>(ajout);
        // Withdrawing 100 of 14 is refused, and the stock stays at 14.
        retrait.putAll(Map.of("mouvementType", "RETRAIT", "mouvementRaisonType", "retrait", "quantite", 100));
        call(HttpMethod.POST, BASE, retrait).andExpect(status().isBadRequest());
        assertThat(qte(shop.s1(), riz)).isEqualTo(14.0);

        String id = mouvement.get("id").asText();
        // Deleting with the wrong structure gives 400. Deleting with the right one reverses the
        // addition, taking 14 back to 10. Afterwards both delete and read give 404.
        call(HttpMethod.DELETE, BASE + "/" + id + "?structureId=" + shop.s2(), null).andExpect(status().isBadRequest());
        call(HttpMethod.DELETE, BASE + "/" + id + "?structureId=" + shop.s1(), null).andExpect(status().isOk());
        assertThat(qte(shop.s1(), riz)).isEqualTo(10.0);
        call(HttpMethod.DELETE, BASE + "/" + id + "?structureId=" + shop.s1(), null).andExpect(status().isNotFound());
        call(HttpMethod.GET, BASE + "/" + id + "?structureId=" + shop.s1(), null).andExpect(status().isNotFound());
    }

    @Test
    void rebonEtRegressement() throws Exception {
        Shop shop = shop();
        String riz = produit(shop, "Riz", 500, 600);
        creation(shop, riz, 10);
        post(BASE + "/vente", body(shop, shop.s1(), List.of(line(riz, 3))));

        Map<String, Object> req = Map.of("equipementId", riz, "structureId", shop.s1(), "employerId", shop.user(), "apiObjetId", shop.apiObjetId());
        // After selling 3 of 10, the REBON records the remaining 7.
        JsonNode rebon = post(BASE + "/rebon", req);
        assertThat(rebon.get("mouvementType").asText()).isEqualTo("REBON");
        assertThat(rebon.get("quantite").asDouble()).isEqualTo(7.0);
        // A second rebon returns the same movement id instead of creating a new one.
        assertThat(post(BASE + "/rebon", req).get("id").asText()).isEqualTo(rebon.get("id").asText());
        double apresRebon = qte(shop.s1(), riz);

        // 999 is written straight into the product row, bypassing the movements. Regressement must
        // restore the quantity it had after the rebon.
        jdbc.update("UPDATE equipement SET qte_restante = 999 WHERE id = ?", riz);
        call(HttpMethod.POST, BASE + "/regressement?structureId=" + shop.s1() + "&isAllEquipement=false&equipementIds=" + riz, null)
                .andExpect(status().isOk());
        assertThat(qte(shop.s1(), riz)).isEqualTo(apresRebon);
    }

    /** Sum of the quantities of a page of movements for one product and reason. */
    static double sumOf(JsonNode page, String equipementId, String raison) {
        // Matches on both product and reason; when no row matches, the sum is 0.
        List<Double> q = new ArrayList<>();
        page.get("content").forEach(m -> {
            if (m.get("equipementId").asText().equals(equipementId) && m.get("mouvementRaisonType").asText().equals(raison)) {
                q.add(m.get("quantite").asDouble());
            }
        });
        return q.stream().mapToDouble(Double::doubleValue).sum();
    }
}
