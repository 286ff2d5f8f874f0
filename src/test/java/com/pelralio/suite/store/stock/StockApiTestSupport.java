/*
 * Builds the fixtures shared by the stock API tests. shop() makes two structures under one
 * apiObjetId and a collaborator of the first, produit() registers a product in the first structure
 * with no stock, and creation() gives that product its opening stock. Every HTTP call goes through
 * the inherited ok via post and get, and body assembles each stock request with the employer,
 * structure and account ids. qte reads remaining stock back through the quick-transfer lookup, so
 * the assertions check what the API reports.
 */
package com.pelralio.suite.store.stock;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.pelralio.suite.store.support.ApiTestSupport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.http.HttpMethod;

/** Stock test helpers: a business with two structures and an employee, products made through the API. */
abstract class StockApiTestSupport extends ApiTestSupport {

    /** Two structures of one business (same apiObjetId) and an employee of the first. */
    record Shop(String apiObjetId, String s1, String s2, String user) {}

    protected Shop shop() throws Exception {
        JsonNode s1 = newStructure("Boutique " + UUID.randomUUID());
        String apiObjetId = s1.get("apiObjetId").asText();
        // The second structure reuses the first one's apiObjetId, which puts both in one business;
        // random name suffixes keep repeated runs apart.
        JsonNode s2 = ok(HttpMethod.POST, "/api/structure", Map.of("name", "Depot " + UUID.randomUUID(), "apiObjetId", apiObjetId));
        JsonNode user = ok(HttpMethod.POST, "/api/user-account/create-collaborateur", Map.of(
                "firstName", "Awa", "lastName", "Stock", "password", "secret123",
                "phone", newPhone(),
                "structureId", s1.get("id").asText(), "apiObjetId", apiObjetId));
        return new Shop(apiObjetId, s1.get("id").asText(), s2.get("id").asText(), user.get("id").asText());
    }

    /** A product made by a restocking line without equipementId (no stock yet); returns its id. */
    protected String produit(Shop shop, String name, double prixAchat, double prixVente) throws Exception {
        // quantityAjouter 0 creates the product without stock, and the 8-character UUID prefix
        // keeps product names distinct between runs. The response is an array, and the id is read
        // from its first element.
        JsonNode created = post("/api/mouvement-stock/restockage", body(shop, shop.s1(), List.of(Map.of(
                "nomProduit", name + " " + UUID.randomUUID().toString().substring(0, 8), "categorie", "Divers",
                "equipementType", "PRODUIT", "quantityAjouter", 0, "prixAchat", prixAchat, "prixVente", prixVente))));
        return created.get(0).get("id").asText();
    }

    /** Initial stock of a product through creation-produit. */
    protected JsonNode creation(Shop shop, String equipementId, double quantite) throws Exception {
        // Built with null details so no details key is sent; the single line goes under detail
        // instead.
        Map<String, Object> req = body(shop, shop.s1(), null);
        req.put("detail", line(equipementId, quantite));
        return post("/api/mouvement-stock/creation-produit", req);
    }

    protected JsonNode post(String url, Object body) throws Exception {
        return ok(HttpMethod.POST, url, body);
    }

    protected JsonNode get(String url) throws Exception {
        return ok(HttpMethod.GET, url, null);
    }

    protected Map<String, Object> body(Shop shop, String structureId, List<?> details) {
        // A HashMap rather than Map.of, so callers such as creation can add keys afterwards.
        Map<String, Object> req = new HashMap<>();
        req.put("employerId", shop.user());
        req.put("structureId", structureId);
        req.put("apiObjetId", shop.apiObjetId());
        if (details != null) req.put("details", details);
        return req;
    }

    protected Map<String, Object> line(String equipementId, double quantite) {
        // Map.of is immutable and rejects null values, so equipementId must not be null here.
        return Map.of("equipementId", equipementId, "quantite", quantite, "equipementType", "PRODUIT");
    }

    /** Remaining stock of a product, read through the quick-transfer lookup by ids. */
    protected double qte(String structureId, String equipementId) throws Exception {
        JsonNode found = get("/api/transfert-web/get-all-equipement/by-ids?structureId=" + structureId + "&equipIds=" + equipementId);
        // Fails the test unless the lookup returns exactly one equipement for the single id
        // requested.
        assertThat(found.get("equipements")).hasSize(1);
        return found.get("equipements").get(0).get("qteRestante").asDouble();
    }
}
