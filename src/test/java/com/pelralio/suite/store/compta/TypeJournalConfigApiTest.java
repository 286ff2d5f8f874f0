/*
 * Tests the accounting journal endpoints. It covers the default journals made by init, and one
 * journal's create, read, partial update, filtered queries and delete. It also checks the error
 * answers for unknown ids, bad categories, and invalid or duplicate names. Each test makes fresh
 * structures, so the lists hold only that test's journals.
 */
package com.pelralio.suite.store.compta;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.pelralio.suite.store.models.compta.ComptaTypeJournal;
import com.pelralio.suite.store.support.ApiTestSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/** /api/compta/journaux: the default journals of a structure, then one journal's whole life. */
class TypeJournalConfigApiTest extends ApiTestSupport {

    private static final String URL = "/api/compta/journaux";

    /**
     * Each call makes a new structure with a random name, so journals left by earlier runs in the
     * shared database never mix in.
     */
    private String structureId() throws Exception {
        return newStructure("Compta " + UUID.randomUUID()).get("id").asText();
    }

    /**
     * Collects the text of one field from each element of a JSON array, in array order.
     */
    private static List<String> field(JsonNode array, String name) {
        List<String> out = new ArrayList<>();
        array.forEach(n -> out.add(n.get(name).asText()));
        return out;
    }

    @Test
    void initGivesOneActiveJournalPerCategoryOnce() throws Exception {
        String sid = structureId();
        assertThat(ok(HttpMethod.POST, URL + "/init?structureId=" + sid, null).get("message").asText())
                .isEqualTo("Journaux par défaut initialisés");
        // A second init succeeds and adds nothing, because the list below still has exactly one
        // journal per ComptaTypeJournal constant.
        ok(HttpMethod.POST, URL + "/init?structureId=" + sid, null);

        JsonNode list = ok(HttpMethod.GET, URL + "/list?structureId=" + sid, null);
        assertThat(field(list, "categorie")).containsExactlyInAnyOrder(
                List.of(ComptaTypeJournal.values()).stream().map(Enum::name).toArray(String[]::new));
        // Every default journal is active, so the active list has as many names as there are
        // categories.
        assertThat(field(ok(HttpMethod.GET, URL + "/actifs?structureId=" + sid, null), "nom"))
                .hasSize(ComptaTypeJournal.values().length).contains("Ventes", "Achats");

        // The categories endpoint answers value and label pairs, such as VENTE with Ventes.
        JsonNode categories = ok(HttpMethod.GET, URL + "/categories", null);
        assertThat(field(categories, "value")).contains("VENTE", "TRESORERIE");
        assertThat(field(categories, "label")).contains("Ventes", "Trésorerie");
    }

    @Test
    void journalIsCreatedReadUpdatedFilteredAndDeleted() throws Exception {
        String sid = structureId();
        JsonNode created = ok(HttpMethod.POST, URL + "/creer?structureId=" + sid,
                Map.of("nom", "Banque Atlantique", "categorie", "TRESORERIE"));
        String id = created.get("id").asText();
        // A new journal starts active and belongs to the structure given in the query.
        assertThat(created.get("actif").asBoolean()).isTrue();
        assertThat(created.get("structureId").asText()).isEqualTo(sid);

        assertThat(ok(HttpMethod.GET, URL + "/" + id + "?structureId=" + sid, null).get("nom").asText())
                .isEqualTo("Banque Atlantique");
        // a partial update keeps the name and changes category and state
        JsonNode updated = ok(HttpMethod.PUT, URL + "/" + id + "?structureId=" + sid,
                Map.of("categorie", "ACHAT", "actif", false));
        assertThat(updated.get("nom").asText()).isEqualTo("Banque Atlantique");
        assertThat(updated.get("categorie").asText()).isEqualTo("ACHAT");

        // The journal is now found under ACHAT only, and since it was deactivated the active list
        // is empty.
        assertThat(field(ok(HttpMethod.GET, URL + "/by-categorie?structureId=" + sid + "&categorie=ACHAT", null), "id"))
                .containsExactly(id);
        assertThat(ok(HttpMethod.GET, URL + "/by-categorie?structureId=" + sid + "&categorie=TRESORERIE", null)).isEmpty();
        assertThat(ok(HttpMethod.GET, URL + "/actifs?structureId=" + sid, null)).isEmpty();
        // The category endpoint gives the label Achats for ACHAT.
        JsonNode cat = ok(HttpMethod.GET, URL + "/" + id + "/categorie?structureId=" + sid, null);
        assertThat(cat.get("categorie").asText()).isEqualTo("ACHAT");
        assertThat(cat.get("label").asText()).isEqualTo("Achats");
        // filter=atlant finds Banque Atlantique, so matching ignores case and accepts part of the
        // name, while caisse finds nothing.
        JsonNode page = ok(HttpMethod.GET, URL + "?structureId=" + sid + "&filter=atlant", null);
        assertThat(field(page.get("content"), "id")).containsExactly(id);
        assertThat(ok(HttpMethod.GET, URL + "?structureId=" + sid + "&filter=caisse", null).get("content")).isEmpty();

        assertThat(ok(HttpMethod.DELETE, URL + "/" + id + "?structureId=" + sid, null).get("message").asText())
                .isEqualTo("Journal supprimé avec succès");
        // After the delete, reading the journal gives a 400 whose error starts with Journal
        // introuvable, not a 404.
        call(HttpMethod.GET, URL + "/" + id + "?structureId=" + sid, null)
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.error").value(org.hamcrest.Matchers.startsWith("Journal introuvable")));
        // With no init in this structure, the deleted journal was the only one, so the list is now
        // empty.
        assertThat(ok(HttpMethod.GET, URL + "/list?structureId=" + sid, null)).isEmpty();
        // the deleted journal's name is free again
        ok(HttpMethod.POST, URL + "/creer?structureId=" + sid, Map.of("nom", "banque atlantique", "categorie", "TRESORERIE"));
    }

    @Test
    void unknownIdCategoryAndInvalidJournalGetTheControllersError() throws Exception {
        String sid = structureId();
        String other = structureId();
        // A Caisse journal in sid is the reference for the duplicate-name checks below.
        String id = ok(HttpMethod.POST, URL + "/creer?structureId=" + sid, Map.of("nom", "Caisse", "categorie", "TRESORERIE"))
                .get("id").asText();
        String unknown = UUID.randomUUID().toString();

        // All five calls run while the list is built, before any check. The second one reads an
        // existing journal under the other structure and is refused like an unknown id, so lookups
        // are scoped to the structure.
        for (var c : List.of(
                call(HttpMethod.GET, URL + "/" + unknown + "?structureId=" + sid, null),
                call(HttpMethod.GET, URL + "/" + id + "?structureId=" + other, null),
                call(HttpMethod.GET, URL + "/" + unknown + "/categorie?structureId=" + sid, null),
                call(HttpMethod.PUT, URL + "/" + unknown + "?structureId=" + sid, Map.of("nom", "X")),
                call(HttpMethod.DELETE, URL + "/" + unknown + "?structureId=" + sid, null))) {
            c.andExpect(status().isBadRequest()).andExpect(jsonPath("$.error").value(org.hamcrest.Matchers.startsWith("Journal introuvable")));
        }
        // An unknown category gives 400 and is named in the error; an empty one gets its own
        // message.
        call(HttpMethod.GET, URL + "/by-categorie?structureId=" + sid + "&categorie=INCONNUE", null)
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.error").value(org.hamcrest.Matchers.containsString("INCONNUE")));
        call(HttpMethod.GET, URL + "/by-categorie?structureId=" + sid + "&categorie=", null)
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.error").value("La catégorie est requise"));

        // same name in another case, no category, blank name
        call(HttpMethod.POST, URL + "/creer?structureId=" + sid, Map.of("nom", " caisse ", "categorie", "GENERAL"))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.error").value(org.hamcrest.Matchers.containsString("existe déjà")));
        call(HttpMethod.POST, URL + "/creer?structureId=" + sid, Map.of("nom", "Divers"))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.error").value(org.hamcrest.Matchers.startsWith("La catégorie du journal est obligatoire")));
        // A name of a single space counts as blank, so trimming happens before the check.
        call(HttpMethod.POST, URL + "/creer?structureId=" + sid, Map.of("nom", " ", "categorie", "GENERAL"))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.error").value("Le nom du journal est obligatoire"));
        // the same name is free in another structure, and init there is skipped by that one journal
        ok(HttpMethod.POST, URL + "/creer?structureId=" + other, Map.of("nom", "Caisse", "categorie", "TRESORERIE"));
        ok(HttpMethod.POST, URL + "/init?structureId=" + other, null);
        // Example: holding its one Caisse journal, the other structure still lists 1 journal after
        // init rather than one per category.
        assertThat(ok(HttpMethod.GET, URL + "/list?structureId=" + other, null)).hasSize(1);
        // renaming onto another live journal's name is refused, keeping its own name is not
        String id2 = ok(HttpMethod.POST, URL + "/creer?structureId=" + sid, Map.of("nom", "Ventes", "categorie", "VENTE"))
                .get("id").asText();
        // CAISSE matches the live journal Caisse without regard to case, so the rename is refused.
        call(HttpMethod.PUT, URL + "/" + id2 + "?structureId=" + sid, Map.of("nom", "CAISSE"))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.error").value(org.hamcrest.Matchers.containsString("Un autre journal")));
        // Sending the journal's current name back, together with actif, passes the uniqueness
        // check.
        ok(HttpMethod.PUT, URL + "/" + id2 + "?structureId=" + sid, Map.of("nom", "Ventes", "actif", true));
    }
}
