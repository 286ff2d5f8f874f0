/*
 * Checks the business-type API using types tagged with a random 8-character suffix, so each run's
 * rows can be told apart from those already in the database. The first test reads the new types
 * back through every lookup. The second follows one type through update, toggle and delete, and
 * the third sends inputs the controller rejects. Results are compared as lists of ids built by
 * ids().
 */
package com.pelralio.suite.store.structure;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.pelralio.suite.store.support.ApiTestSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/** Jobs of /api/business-types on the dev database. */
class BusinessTypeApiTest extends ApiTestSupport {

    private static final String URL = "/api/business-types";

    @Test
    void createdTypesAreFoundByIdNameListCategoryAppAndSearch() throws Exception {
        String tag = UUID.randomUUID().toString().substring(0, 8);
        String app = "app_" + tag;
        // No id and no available flag are sent, so the server fills both in.
        JsonNode shop = ok(HttpMethod.POST, URL, Map.of("name", "Shop " + tag, "description", "vente zz" + tag,
                "category", "Commerce", "appName", app, "priority", 99));
        String shopId = shop.get("id").asText();
        String clinicId = "bt-" + tag;
        // The second type has an explicit id and available false, and shares its appName with the
        // first.
        ok(HttpMethod.POST, URL, Map.of("id", clinicId, "name", "Clinic " + tag, "category", "Sante",
                "appName", app, "available", false, "priority", 98));
        // A type created without available comes back available.
        assertThat(shop.get("available").asBoolean()).isTrue();

        assertThat(ok(HttpMethod.GET, URL + "/" + clinicId, null).get("name").asText()).isEqualTo("Clinic " + tag);
        // The name lookup still finds the type when the tag is upper-cased and the name starts in
        // lowercase.
        assertThat(ok(HttpMethod.GET, URL + "/name/shop " + tag.toUpperCase(), null).get("id").asText()).isEqualTo(shopId);
        // restaurant is a type already present in the database, so the listing mixes existing rows
        // with the new ones.
        assertThat(ids(ok(HttpMethod.GET, URL, null).get("content"))).contains(shopId, clinicId, "restaurant");
        assertThat(ids(ok(HttpMethod.GET, URL + "/available", null))).contains(shopId).doesNotContain(clinicId);
        assertThat(ids(ok(HttpMethod.GET, URL + "/category/Sante", null))).contains(clinicId).doesNotContain(shopId);
        // The app lookup ignores case and returns exactly the two types, clinic first.
        assertThat(ids(ok(HttpMethod.GET, URL + "/app/" + app.toUpperCase(), null))).containsExactly(clinicId, shopId);
        // q matches the shop's description "vente zz…" regardless of case.
        assertThat(ids(ok(HttpMethod.GET, URL + "/search?q=ZZ" + tag, null))).containsExactly(shopId);
        assertThat(ids(ok(HttpMethod.GET, URL + "/search?search=clinic " + tag, null))).containsExactly(clinicId);
        // The filters combine: both types share the app, but only the unavailable one is returned.
        assertThat(ids(ok(HttpMethod.GET, URL + "/search/advanced?appName=" + app + "&available=false", null)))
                .containsExactly(clinicId);
        assertThat(ids(ok(HttpMethod.GET, URL + "/search/advanced?category=Commerce&searchTerm=" + tag, null)))
                .containsExactly(shopId);
    }

    @Test
    void updateToggleAndDeleteShowInTheNextRead() throws Exception {
        String tag = UUID.randomUUID().toString().substring(0, 8);
        String id = ok(HttpMethod.POST, URL, Map.of("name", "Avant " + tag, "description", "garde",
                "category", "Services", "available", false)).get("id").asText();

        // The PUT sends only name and color, and the reads below show the other fields are kept.
        ok(HttpMethod.PUT, URL + "/" + id, Map.of("name", "Apres " + tag, "color", "#123456"));
        JsonNode read = ok(HttpMethod.GET, URL + "/" + id, null);
        assertThat(read.get("name").asText()).isEqualTo("Apres " + tag);
        assertThat(read.get("color").asText()).isEqualTo("#123456");
        assertThat(read.get("description").asText()).isEqualTo("garde");
        assertThat(read.get("category").asText()).isEqualTo("Services");

        // Toggle flips available from false, as the type was created, to true.
        call(HttpMethod.PATCH, URL + "/" + id + "/toggle", null).andExpect(status().isOk())
                .andExpect(jsonPath("$.available").value(true));
        assertThat(ids(ok(HttpMethod.GET, URL + "/available", null))).contains(id);

        call(HttpMethod.DELETE, URL + "/" + id, null).andExpect(status().isOk());
        // After the delete, a read, a second delete and a toggle all answer 404.
        call(HttpMethod.GET, URL + "/" + id, null).andExpect(status().isNotFound());
        call(HttpMethod.DELETE, URL + "/" + id, null).andExpect(status().isNotFound());
        call(HttpMethod.PATCH, URL + "/" + id + "/toggle", null).andExpect(status().isNotFound());
    }

    @Test
    void checkedInputsGetTheControllersErrorAnswers() throws Exception {
        String tag = UUID.randomUUID().toString().substring(0, 8);
        // Two types whose names later collide apart from case.
        String id = ok(HttpMethod.POST, URL, Map.of("name", "Unique " + tag)).get("id").asText();
        ok(HttpMethod.POST, URL, Map.of("name", "Autre " + tag));

        call(HttpMethod.POST, URL, Map.of("description", "sans nom")).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("Le nom du type de business est requis"));
        // The same name as an existing type, in a different case, is refused.
        call(HttpMethod.POST, URL, Map.of("name", "UNIQUE " + tag)).andExpect(status().isBadRequest());
        // An explicit id that is already in use is refused.
        call(HttpMethod.POST, URL, Map.of("id", id, "name", "Neuf " + tag)).andExpect(status().isBadRequest());
        // Renaming a type to another type's name, apart from case, is refused.
        call(HttpMethod.PUT, URL + "/" + id, Map.of("name", "autre " + tag)).andExpect(status().isBadRequest());
        // Updating an unknown id answers 400, not the 404 that reads give.
        call(HttpMethod.PUT, URL + "/" + UUID.randomUUID(), Map.of("name", "x" + tag)).andExpect(status().isBadRequest());
        call(HttpMethod.GET, URL + "/name/inconnu-" + tag, null).andExpect(status().isNotFound());
        // Exactly five categories are offered.
        call(HttpMethod.GET, URL + "/categories", null).andExpect(status().isOk())
                .andExpect(jsonPath("$.length()").value(5));
    }

    /**
     * Collects the id of each element of an array node, in order.
     */
    private static List<String> ids(JsonNode items) {
        List<String> out = new ArrayList<>();
        items.forEach(n -> out.add(n.get("id").asText()));
        return out;
    }
}
