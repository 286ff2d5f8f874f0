/*
 * Exercises the client endpoints end to end through MockMvc helpers. The tests cover create, read,
 * paged and filtered lists, type and date-range queries, update and delete. They then check the
 * unpaid figures after an invoice is pushed, the walk-in client, and the error answers. Every test
 * makes its own structure, so counts are checked within that structure only.
 */
package com.pelralio.suite.store.client;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.pelralio.suite.store.support.ApiTestSupport;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/** Jobs of /api/client on the dev database; invoices reach the server through /api/sync/manual/push. */
class ClientApiTest extends ApiTestSupport {

    private static final String URL = "/api/client";

    /**
     * Posts a client, expects 201 and returns the new id read from the response body.
     */
    private String create(String sid, String name, String type) throws Exception {
        String body = call(HttpMethod.POST, URL, Map.of("structureId", sid, "nomComplet", name, "clientType", type))
                .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString();
        return json.readTree(body).get("id").asText();
    }

    /**
     * Returns the nomComplet of each entry in the page's content, in order.
     */
    private List<String> names(String url) throws Exception {
        return ok(HttpMethod.GET, url, null).get("content").findValuesAsText("nomComplet");
    }

    @Test
    void clientsOfTwoTypesAreCreatedReadListedFilteredUpdatedAndDeleted() throws Exception {
        String sid = newStructure("Clients").get("id").asText();
        String awa = create(sid, "Awa", "PARTICULIER");
        String sarl = create(sid, "SARL Bois", "ENTREPRISE");

        JsonNode read = ok(HttpMethod.GET, URL + "/" + sarl, null);
        assertThat(read.get("clientType").asText()).isEqualTo("ENTREPRISE");
        assertThat(read.get("nonPaye").asDouble()).isZero();

        // With size 1 and an ascending sort on nom_complet, totalElements still counts both
        // clients while content holds only the first one, Awa.
        JsonNode page = ok(HttpMethod.GET, URL + "?structureId=" + sid + "&size=1&sortBy=nom_complet&isAscending=true", null);
        assertThat(page.get("totalElements").asInt()).isEqualTo(2);
        assertThat(page.get("content").findValuesAsText("nomComplet")).containsExactly("Awa");
        // The filter matches regardless of case: BOIS finds SARL Bois.
        assertThat(names(URL + "?structureId=" + sid + "&filter=BOIS")).containsExactly("SARL Bois");

        // A window from an hour ago to an hour ahead contains both creations; a window ending an
        // hour ago contains neither.
        String hourAgo = OffsetDateTime.now().minusHours(1).toInstant().toString();
        assertThat(names(URL + "/date-range?structureId=" + sid + "&startDate=" + hourAgo + "&endDate="
                + OffsetDateTime.now().plusHours(1).toInstant())).containsExactlyInAnyOrder("Awa", "SARL Bois");
        assertThat(names(URL + "/date-range?structureId=" + sid + "&filter=bois&startDate=" + hourAgo + "&endDate="
                + OffsetDateTime.now().plusHours(1).toInstant())).containsExactly("SARL Bois");
        assertThat(names(URL + "/date-range?structureId=" + sid + "&startDate=2020-01-01T00:00:00Z&endDate=" + hourAgo))
                .isEmpty();
        assertThat(names(URL + "/type/PARTICULIER?structureId=" + sid)).containsExactly("Awa");
        assertThat(names(URL + "/type/ENTREPRISE?structureId=" + sid)).containsExactly("SARL Bois");

        // The update renames Awa and moves that client to ENTREPRISE; the answer still carries
        // createAt.
        JsonNode updated = ok(HttpMethod.PUT, URL + "/" + awa,
                Map.of("structureId", sid, "nomComplet", "Awa Diallo", "clientType", "ENTREPRISE"));
        assertThat(updated.get("createAt").asText()).isNotBlank();
        // After the type change, the ENTREPRISE list holds both clients, and the filter narrows it
        // to SARL Bois.
        assertThat(names(URL + "/type/ENTREPRISE?structureId=" + sid)).containsExactlyInAnyOrder("Awa Diallo", "SARL Bois");
        assertThat(names(URL + "/type/ENTREPRISE?structureId=" + sid + "&filter=bois")).containsExactly("SARL Bois");

        // After the delete, the id answers 404 and only the renamed client remains listed.
        call(HttpMethod.DELETE, URL + "/" + sarl, null).andExpect(status().isOk());
        call(HttpMethod.GET, URL + "/" + sarl, null).andExpect(status().isNotFound());
        assertThat(names(URL + "?structureId=" + sid)).containsExactly("Awa Diallo");
    }

    @Test
    void aClientWithAnUnpaidInvoiceShowsInTheUnpaidLists() throws Exception {
        String sid = newStructure("Impayes").get("id").asText();
        String debtor = create(sid, "Debiteur", "PARTICULIER");
        create(sid, "Bon payeur", "PARTICULIER");
        create(sid, "Societe", "ENTREPRISE");
        String at = OffsetDateTime.now().toString();
        String invoice = UUID.randomUUID().toString();
        // The invoice is pushed through the sync endpoint with montantTotal 1000 and resteApayer
        // 400 and is tied to the debtor; an appliedCount of 1 shows it was stored.
        JsonNode pushed = push(UUID.randomUUID().toString(), sid, List.of("facture"), List.of(change("facture", Map.of(
                "id", invoice, "structureId", sid, "clientId", debtor, "montantTotal", 1000, "resteApayer", 400,
                "factureStatus", "AVANCES", "createAt", at, "updateAt", at))));
        assertThat(pushed.get("appliedCount").asInt()).isEqualTo(1);

        // Only the debtor has an unpaid balance, so unPaid=true lists it alone, while leaving
        // unPaid out lists all three clients; the ENTREPRISE type has no debtor.
        assertThat(names(URL + "/unpaid?unPaid=true&structureId=" + sid)).containsExactly("Debiteur");
        assertThat(names(URL + "/unpaid?structureId=" + sid)).hasSize(3);
        assertThat(names(URL + "/type/PARTICULIER/unpaid?unPaid=true&structureId=" + sid)).containsExactly("Debiteur");
        assertThat(names(URL + "/type/ENTREPRISE/unpaid?unPaid=true&structureId=" + sid)).isEmpty();

        // The debtor's figures follow the one invoice: nonPaye 400 from resteApayer, amountFacture
        // 1000 from montantTotal, and nbrAchat 1.
        JsonNode read = ok(HttpMethod.GET, URL + "/" + debtor, null);
        assertThat(read.get("nonPaye").asDouble()).isEqualTo(400.0);
        assertThat(read.get("amountFacture").asDouble()).isEqualTo(1000.0);
        assertThat(read.get("nbrAchat").asDouble()).isEqualTo(1.0);
        JsonNode listed = ok(HttpMethod.GET, URL + "/unpaid?unPaid=true&structureId=" + sid, null).get("content").get(0);
        assertThat(listed.get("nonPaye").asDouble()).isEqualTo(400.0);
    }

    @Test
    void walkInCustomerIsMadeOnceFromTheStructure() throws Exception {
        JsonNode structure = newStructure("Divers");
        String sid = structure.get("id").asText();
        // The walk-in client is named DIVERS and carries the structure's own id and apiObjetId.
        JsonNode divers = ok(HttpMethod.GET, URL + "/divers?structureId=" + sid, null);
        assertThat(divers.get("id").asText()).isEqualTo(sid);
        assertThat(divers.get("nomComplet").asText()).isEqualTo("DIVERS");
        assertThat(divers.get("apiObjetId").asText()).isEqualTo(structure.get("apiObjetId").asText());
        // A second call creates no duplicate, since the structure's list still holds DIVERS alone.
        ok(HttpMethod.GET, URL + "/divers?structureId=" + sid, null);
        assertThat(names(URL + "?structureId=" + sid)).containsExactly("DIVERS");

        // An unknown structure gives 404.
        call(HttpMethod.GET, URL + "/divers?structureId=" + UUID.randomUUID(), null).andExpect(status().isNotFound());
    }

    @Test
    void missingStructureDuplicateNameAndUnknownIdGetTheControllersAnswers() throws Exception {
        String sid = newStructure("Erreurs").get("id").asText();
        // A missing structureId gives 400 with the controller's message.
        call(HttpMethod.POST, URL, Map.of("nomComplet", "Sans structure")).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("L'identifiant de la structure est requis"));
        create(sid, "Doublon", "PARTICULIER");
        // A second client with the same name in the structure gives 500, even though this request
        // has no clientType.
        call(HttpMethod.POST, URL, Map.of("structureId", sid, "nomComplet", "Doublon"))
                .andExpect(status().isInternalServerError())
                .andExpect(jsonPath("$.message").value("Un client avec ce nom existe dejas"));

        String unknown = UUID.randomUUID().toString();
        call(HttpMethod.GET, URL + "/" + unknown, null).andExpect(status().isNotFound());
        // Reading, updating and deleting an unknown id all give 404.
        call(HttpMethod.PUT, URL + "/" + unknown, Map.of("structureId", sid, "nomComplet", "X"))
                .andExpect(status().isNotFound());
        call(HttpMethod.DELETE, URL + "/" + unknown, null).andExpect(status().isNotFound());
    }
}
