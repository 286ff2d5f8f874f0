/*
 * Exercises the manual sync endpoints against the dev database. Each test creates its own
 * structure, pushes rows as a device would, then reads them back through the regular REST
 * endpoints, the pull endpoint, the version counter or the admin sync page. change builds one
 * pushed change with an id and timestamps. pull and latest wrap the two read endpoints, and ids
 * flattens a pull into table:id strings. Each structure is fresh, so no test depends on another's
 * rows.
 */
package com.pelralio.suite.store.sync;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.pelralio.suite.store.support.ApiTestSupport;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.mock.web.MockHttpSession;

/** Jobs of /api/sync/manual (push, pull, latest-version) and the admin sync page on the dev database. */
class SyncManualApiTest extends ApiTestSupport {

    private static final String URL = "/api/sync/manual";
    /**
     * The sync order sent with every push and pull: clients, then products, then stock movements.
     */
    private static final List<String> ORDER = List.of("client", "equipement", "mouvement_stock");

    /**
     * Copies the row, leaving the caller's map untouched (often an immutable Map.of), and sets the
     * id. createAt and updateAt are added as now only when missing, so a caller can supply older
     * times.
     */
    static Map<String, Object> change(String table, String id, Map<String, Object> row) {
        Map<String, Object> data = new HashMap<>(row);
        data.put("id", id);
        data.putIfAbsent("createAt", OffsetDateTime.now().toString());
        data.putIfAbsent("updateAt", OffsetDateTime.now().toString());
        return change(table, data);
    }

    /**
     * since is a data version as returned by latest, and device identifies the puller.
     */
    private JsonNode pull(String device, String structureId, long since) throws Exception {
        return ok(HttpMethod.POST, URL + "/pull",
                Map.of("deviceId", device, "structureId", structureId, "since", since, "syncOrder", ORDER));
    }

    /**
     * Reads the structure's current data version; tests compare it before and after pushes.
     */
    private long latest(String structureId) throws Exception {
        return ok(HttpMethod.GET, URL + "/latest-version?structureId=" + structureId, null)
                .get("latestSuiteDataVersion").asLong();
    }

    /**
     * Flattens a pull into table:id strings, in response order.
     */
    private static List<String> ids(JsonNode pulled) {
        List<String> ids = new ArrayList<>();
        pulled.get("changes").forEach(c -> ids.add(c.get("tableName").asText() + ":" + c.get("id").asText()));
        return ids;
    }

    @Test
    void pushedClientAndProductAreStoredWithNewVersionsAndReadByTheNormalEndpoints() throws Exception {
        String sid = newStructure("Sync push").get("id").asText();
        String client = UUID.randomUUID().toString();
        String product = UUID.randomUUID().toString();
        String move = UUID.randomUUID().toString();
        // Taken before the push, so the growth can be measured.
        long before = latest(sid);

        // The changes are listed as movement, product, client, the reverse of ORDER, and all three
        // are still applied.
        JsonNode res = push(UUID.randomUUID().toString(), sid, ORDER, List.of(
                change("mouvement_stock", move, Map.of("structureId", sid, "equipementId", product, "quantite", 12,
                        "mouvementType", "AJOUT", "mouvementRaisonType", "creationProduit", "equipementType", "PRODUIT")),
                change("equipement", product, Map.of("structureId", sid, "name", "Savon sync", "equipementType", "PRODUIT",
                        "prix", 500, "qteInitial", 12, "qteRestante", 12)),
                change("client", client, Map.of("structureId", sid, "nomComplet", "Client sync", "clientType", "PARTICULIER"))));

        assertThat(res.get("appliedCount").asInt()).isEqualTo(3);
        assertThat(res.get("conflictCount").asInt()).isZero();
        long afterFirst = latest(sid);
        // Each of the three rows takes at least one new version, and the push response reports the
        // same latest version as the endpoint.
        assertThat(afterFirst).isEqualTo(res.get("latestSuiteDataVersion").asLong()).isGreaterThanOrEqualTo(before + 3);

        // The pushed rows must also be visible through the regular endpoints.
        JsonNode transfert = ok(HttpMethod.GET,
                "/api/transfert-web/get-all-equipement?withEquipement=true&structureId=" + sid, null);
        assertThat(transfert.get("equipements").findValuesAsText("name")).containsExactly("Savon sync");
        JsonNode mouvement = ok(HttpMethod.GET, "/api/mouvement-stock/equipement/" + product + "?structureId=" + sid, null);
        assertThat(mouvement.get("id").asText()).isEqualTo(move);
        assertThat(ok(HttpMethod.GET, "/api/client/" + client, null).get("nomComplet").asText()).isEqualTo("Client sync");

        // an update of a pushed row takes a new version too
        push(UUID.randomUUID().toString(), sid, ORDER,
                List.of(change("equipement", product, Map.of("structureId", sid, "name", "Savon sync 2", "prix", 600))));
        assertThat(latest(sid)).isGreaterThan(afterFirst);
    }

    @Test
    void aRowPushedByADeviceAndThenEditedOnTheServerIsPulledByThatDevice() throws Exception {
        String sid = newStructure("Sync pull").get("id").asText();
        String pusher = UUID.randomUUID().toString();
        String client = UUID.randomUUID().toString();
        // Captured before the push, so the pull covers both the push and the server edit.
        long since = latest(sid);
        push(pusher, sid, ORDER, List.of(
                change("client", client, Map.of("structureId", sid, "nomComplet", "Client pull", "clientType", "ENTREPRISE"))));

        // The server-side edit, made after the device's push.
        ok(HttpMethod.PUT, "/api/client/" + client,
                Map.of("structureId", sid, "nomComplet", "Client pull edit", "clientType", "ENTREPRISE"));

        JsonNode pulled = pull(pusher, sid, since);
        // The pulling device is the one that pushed, yet it gets the row back because the server
        // changed it afterwards; pulled rows use snake_case column names.
        assertThat(ids(pulled)).containsExactly("client:" + client);
        assertThat(pulled.at("/changes/0/rowData/nom_complet").asText()).isEqualTo("Client pull edit");

        // A change the device made before the server's edit comes back as a conflict; the edit stays.
        String before = OffsetDateTime.now().minusMinutes(1).toString();
        // Built by hand so that updateAt, one minute in the past, is set both on the change and in
        // rowData; that time predates the server edit.
        JsonNode stale = push(pusher, sid, ORDER, List.of(Map.of("tableName", "client", "id", client, "updateAt", before,
                "rowData", Map.of("id", client, "structureId", sid, "nomComplet", "Client pull stale", "updateAt", before))));
        assertThat(stale.get("conflictCount").asInt()).isEqualTo(1);
        // The server's edit wins over the stale push.
        assertThat(ok(HttpMethod.GET, "/api/client/" + client, null).get("nomComplet").asText()).isEqualTo("Client pull edit");
    }

    @Test
    void rowsThatBreakAConstraintOrNameNoTableComeBackAsConflicts() throws Exception {
        String sid = newStructure("Sync conflit").get("id").asText();
        String kept = UUID.randomUUID().toString();
        String twin = UUID.randomUUID().toString();
        // Two clients with the same name and type, plus a table named in the order that does not
        // exist.
        JsonNode res = push(UUID.randomUUID().toString(), sid, List.of("client", "no_such_table"), List.of(
                change("client", kept, Map.of("structureId", sid, "nomComplet", "Jumeau", "clientType", "PARTICULIER")),
                change("client", twin, Map.of("structureId", sid, "nomComplet", "Jumeau", "clientType", "PARTICULIER")),
                change("no_such_table", "x", Map.of())));

        // One twin is applied; the other twin and the unknown table make up the two conflicts.
        assertThat(res.get("appliedCount").asInt()).isEqualTo(1);
        assertThat(res.get("conflictCount").asInt()).isEqualTo(2);
        assertThat(res.get("conflicts").findValuesAsText("tableName")).containsExactlyInAnyOrder("client", "no_such_table");

        // A push with no deviceId and an empty change list is rejected.
        call(HttpMethod.POST, URL + "/push", Map.of("structureId", sid, "changes", List.of()))
                .andExpect(status().isBadRequest());
        // A pull without since or syncOrder is rejected.
        call(HttpMethod.POST, URL + "/pull", Map.of("structureId", sid, "deviceId", UUID.randomUUID().toString()))
                .andExpect(status().isBadRequest());
    }

    @Test
    void adminSyncPageShowsTheStructuresLastPushAndPull() throws Exception {
        String sid = newStructure("Sync admin").get("id").asText();
        String device = UUID.randomUUID().toString();
        push(device, sid, ORDER, List.of(change("client", UUID.randomUUID().toString(),
                Map.of("structureId", sid, "nomComplet", "Client admin", "clientType", "PARTICULIER"))));

        // Signs in as an admin and opens the sync page; both reads below reuse this session.
        MockHttpSession session = signIn(admin(true), "s3cret", "/admin/sync");

        // After a push only, the last-pull cell shows a dash.
        assertThat(syncRow(session, sid)).containsExactly(sid, "PUSH", "—", "Active");
        // A pull by any device, with since 0, fills the last-pull cell.
        pull(UUID.randomUUID().toString(), sid, 0);
        assertThat(syncRow(session, sid)).containsExactly(sid, "PUSH", "PULL", "Active");
    }

    /** Cells of the structure's row after its name: id, last push, last pull (a date shows as PUSH/PULL), state. */
    private List<String> syncRow(MockHttpSession session, String sid) throws Exception {
        // Sorted by last push, newest first, with 100 rows per page, so a structure that just
        // pushed is on the first page.
        String html = mvc.perform(get("/admin/sync").session(session).param("sort", "lastPushAt").param("dir", "desc")
                .param("size", "100")).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // Non-greedy with DOTALL: takes the rest of the structure's row, across lines, up to its
        // first closing tr.
        Matcher row = Pattern.compile("<td>" + sid + "</td>(.*?)</tr>", Pattern.DOTALL).matcher(html);
        assertThat(row.find()).as("row of %s on the sync page", sid).isTrue();
        List<String> cells = new ArrayList<>(List.of(sid));
        // Only cells of plain text match; a cell that holds a tag is skipped.
        Matcher td = Pattern.compile("<td[^>]*>([^<]*)</td>").matcher(row.group(1));
        String[] dated = {"PUSH", "PULL"};
        for (int i = 0; td.find(); i++) {
            String text = td.group(1).trim();
            // The first two cells, when they are dates formatted dd/MM/yyyy HH:mm, become PUSH and
            // PULL, so the check does not depend on the clock; anything else, such as the dash, is
            // kept as is.
            cells.add(i < 2 && text.matches("\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}") ? dated[i] : text);
        }
        return cells;
    }
}
