/*
 * Drives stock transfers end to end. Each test builds a fresh shop and a product holding 10 units
 * in s1, then moves units with transfert-rapide and transfert and checks the remaining quantity on
 * both sides through qte. A quick transfer creates or reuses a counterpart product in the target,
 * linked to the source by sourceId. A plain transfer needs an explicit target id, and a target id
 * naming no product yields a new product copied from the source. The last test reads the same
 * links back through the /api/transfert-web lookups, and rapide builds every quick-transfer body.
 */
package com.pelralio.suite.store.stock;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/** Transfers between the structures of one business (/api/mouvement-stock) and the quick-transfer lookups (/api/transfert-web). */
class TransfertApiTest extends StockApiTestSupport {

    private static final String BASE = "/api/mouvement-stock";

    @Test
    void transfertVersUneAutreStructureEtRetourRapide() throws Exception {
        Shop shop = shop();
        String savon = produit(shop, "Savon", 100, 150);
        creation(shop, savon, 10);

        // Quick transfer: the counterpart is made in the target on the first call, then found again by sourceId.
        JsonNode aller = post(BASE + "/transfert-rapide", rapide(shop, shop.s1(), shop.s2(), savon, null, 2));
        String cible = aller.get(0).get("id").asText();
        assertThat(aller.get(0).get("structureId").asText()).isEqualTo(shop.s2());
        assertThat(aller.get(0).get("sourceId").asText()).isEqualTo(savon);
        assertThat(aller.get(0).get("qteRestante").asDouble()).isEqualTo(2.0);
        // A second quick transfer of 1 lands on the same counterpart, so s2 now holds 2+1=3 and s1
        // holds 10−3=7.
        assertThat(post(BASE + "/transfert-rapide", rapide(shop, shop.s1(), shop.s2(), savon, null, 1)).get(0).get("id").asText())
                .isEqualTo(cible);
        assertThat(qte(shop.s2(), cible)).isEqualTo(3.0);
        assertThat(qte(shop.s1(), savon)).isEqualTo(7.0);

        // Plain transfer to the known counterpart; it needs the target product.
        Map<String, Object> transfert = new HashMap<>(Map.of("structureSourceId", shop.s1(), "structureTargetId", shop.s2(),
                "employerId", shop.user(), "apiObjetId", shop.apiObjetId(),
                "details", List.of(Map.of("equipementIdSource", savon, "equipementIdTarget", cible, "quantite", 1))));
        // One more unit goes to the counterpart: s2 has 3+1=4 and s1 has 7−1=6.
        assertThat(post(BASE + "/transfert", transfert).get(0).get("qteRestante").asDouble()).isEqualTo(4.0);
        // The same request without equipementIdTarget is rejected by the plain transfer.
        transfert.put("details", List.of(Map.of("equipementIdSource", savon, "quantite", 1)));
        call(HttpMethod.POST, BASE + "/transfert", transfert).andExpect(status().isBadRequest());

        // Back quickly to the original, and a transfer beyond the source stock changes nothing.
        assertThat(post(BASE + "/transfert-rapide", rapide(shop, shop.s2(), shop.s1(), cible, savon, 3)).get(0).get("qteRestante").asDouble())
                .isEqualTo(9.0);
        // 5 units exceed the 1 left in s2, so the request fails and the quantities checked below
        // stay at 1 and 9.
        call(HttpMethod.POST, BASE + "/transfert-rapide", rapide(shop, shop.s2(), shop.s1(), cible, savon, 5))
                .andExpect(status().isBadRequest());
        assertThat(qte(shop.s2(), cible)).isEqualTo(1.0);
        assertThat(qte(shop.s1(), savon)).isEqualTo(9.0);

        // s2 received stock by transfer three times, through two quick transfers and one plain
        // one; the transfer back took units out of s2 and is not counted.
        JsonNode recus = get(BASE + "/by-type-and-raison?structureId=" + shop.s2() + "&mouvementType=AJOUT&mouvementRaisonType=transfert");
        assertThat(recus.get("totalElements").asInt()).isEqualTo(3);
    }

    @Test
    void transfertVersUnProduitQueLaCibleNAPasEncore() throws Exception {
        Shop shop = shop();
        String savon = produit(shop, "Savon", 100, 150);
        creation(shop, savon, 10);
        // The quick-transfer copy carries the link id (sourceId) that a new target product takes over.
        JsonNode source = post(BASE + "/transfert-rapide", rapide(shop, shop.s1(), shop.s2(), savon, null, 5)).get(0);
        // A third structure in the same business, with no copy of the product yet.
        String s3 = ok(HttpMethod.POST, "/api/structure", Map.of("name", "Annexe " + UUID.randomUUID(),
                "apiObjetId", shop.apiObjetId())).get("id").asText();
        Map<String, Object> transfert = new HashMap<>(Map.of("structureSourceId", shop.s2(), "structureTargetId", s3,
                "employerId", shop.user(), "apiObjetId", shop.apiObjetId(), "details", List.of(Map.of(
                        "equipementIdSource", source.get("id").asText(), "equipementIdTarget", UUID.randomUUID().toString(), "quantite", 3))));

        // Because the target is unknown, the transfer creates a new product in s3 holding the 3
        // units.
        JsonNode copie = post(BASE + "/transfert", transfert).get(0);
        assertThat(copie.get("id").asText()).isNotEqualTo(source.get("id").asText());
        assertThat(copie.get("structureId").asText()).isEqualTo(s3);
        assertThat(copie.get("qteRestante").asDouble()).isEqualTo(3.0);
        // The copy keeps the name, both prices and the link id; JsonNode equality compares the
        // values field by field.
        for (String champ : List.of("name", "prix", "costumPrix", "sourceId")) {
            assertThat(copie.get(champ)).isEqualTo(source.get(champ));
        }
        // s2 had 5 and sent 3, leaving 2.
        assertThat(qte(shop.s2(), source.get("id").asText())).isEqualTo(2.0);

        // This time the transfer targets the copy made above: s3 has 3+1=4 and s2 has 2−1=1.
        transfert.put("details", List.of(Map.of("equipementIdSource", source.get("id").asText(),
                "equipementIdTarget", copie.get("id").asText(), "quantite", 1)));
        assertThat(post(BASE + "/transfert", transfert).get(0).get("qteRestante").asDouble()).isEqualTo(4.0);
        assertThat(qte(shop.s2(), source.get("id").asText())).isEqualTo(1.0);
    }

    @Test
    void lookupsDuTransfertRapide() throws Exception {
        Shop shop = shop();
        String savon = produit(shop, "Savon", 100, 150);
        String riz = produit(shop, "Riz", 500, 600);
        creation(shop, savon, 10);
        // Only savon gets stock and a counterpart; riz stays at zero with no link.
        String cible = post(BASE + "/transfert-rapide", rapide(shop, shop.s1(), shop.s2(), savon, null, 2)).get(0).get("id").asText();

        // One line comes back per product of s1, two here, each naming the other structure of the
        // business and the products linked to it.
        JsonNode lignes = get("/api/transfert-web/get-all-equipement-source-id?structureId=" + shop.s1());
        assertThat(lignes).hasSize(2);
        for (JsonNode ligne : lignes) {
            assertThat(ligne.get("structures").findValuesAsText("id")).containsExactly(shop.s2());
            String produit = ligne.get("equipements").get(0).get("id").asText();
            assertThat(ligne.get("sourceId").asText()).isEqualTo(produit);
            // The savon line lists the counterpart made by the quick transfer; the riz line lists
            // nothing.
            assertThat(ligne.get("equipementsLies").findValuesAsText("id")).isEqualTo(produit.equals(savon) ? List.of(cible) : List.of());
        }
        JsonNode depuisCible = get("/api/transfert-web/get-all-equipement-source-id?structureId=" + shop.s2());
        // Seen from s2 the link runs back, and its line lists savon.
        assertThat(depuisCible.get(0).get("equipementsLies").findValuesAsText("id")).containsExactly(savon);

        String url = "/api/transfert-web/get-all-equipement?structureId=" + shop.s1();
        JsonNode structures = get(url);
        // Without withEquipement, only the other structures come back and equipements is empty.
        assertThat(structures.get("structures").findValuesAsText("id")).containsExactly(shop.s2());
        assertThat(structures.get("equipements")).isEmpty();
        // The filter savon finds the product named "Savon …", so the match ignores case.
        JsonNode filtre = get(url + "&withEquipement=true&filter=savon");
        assertThat(filtre.get("equipements").findValuesAsText("id")).containsExactly(savon);
        assertThat(filtre.get("equipementsLies").findValuesAsText("id")).containsExactly(cible);
        // Without a filter, both products of s1 are counted.
        assertThat(get(url + "&withEquipement=true").get("totalElements").asInt()).isEqualTo(2);

        JsonNode parIds = get("/api/transfert-web/get-all-equipement/by-ids?structureId=" + shop.s1() + "&equipIds=" + riz);
        assertThat(parIds.get("equipements").findValuesAsText("id")).containsExactly(riz);
        assertThat(parIds.get("equipementsLies")).isEmpty();
        // An unknown structureId gets 400 rather than an empty answer.
        call(HttpMethod.GET, "/api/transfert-web/get-all-equipement?structureId=inconnue", null).andExpect(status().isBadRequest());
    }

    /**
     * Builds a quick-transfer body with one target structure and one detail line, whose sourceId
     * is always the moved product. equipementIdTarget is added only when given, because Map.of
     * rejects null values. Without it the server finds or creates the counterpart itself, as the
     * first calls in the tests show.
     */
    private Map<String, Object> rapide(Shop shop, String from, String to, String equipementId, String cible, double quantite) {
        Map<String, Object> detail = new HashMap<>(Map.of("equipementIdSource", equipementId, "quantite", quantite,
                "sourceId", equipementId, "targetStructureId", to));
        if (cible != null) detail.put("equipementIdTarget", cible);
        return Map.of("structureSourceId", from, "structureTargetIds", List.of(to), "employerId", shop.user(),
                "apiObjetId", shop.apiObjetId(), "details", List.of(detail));
    }
}
