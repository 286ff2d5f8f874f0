/*
 * Tests the desktop merge endpoint from end to end. It saves an Abonnement through its repository,
 * then merges one structure, one role, one user account and one user-role link tagged with that
 * account. The answer must return each of them, tied to the saved subscription. A second merge
 * sends an older copy of the structure plus a structure of another account, and a merge for an
 * unknown account must give 404. Every id is a fresh random UUID so rows cannot clash with other
 * tests in the same database.
 */
package com.pelralio.suite.store.sync;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.pelralio.suite.store.models.Abonnement;
import com.pelralio.suite.store.repositories.AbonnementRepository;
import com.pelralio.suite.store.support.ApiTestSupport;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

/** POST /api/abonnement/merge/all/{apiObjetId}: a desktop merges its accounts, structures and roles with the server's. */
class MergeInitialDatasApiTest extends ApiTestSupport {

    @Autowired
    private AbonnementRepository abonnementRepository;

    /**
     * Gives a new random id on each call; fixed ids would clash with rows left in the database by
     * other runs.
     */
    private static String uuid() {
        return UUID.randomUUID().toString();
    }

    @Test
    void desktopRowsAreStoredAndTheServersAccountDataComesBack() throws Exception {
        String account = uuid();
        Abonnement abonnement = new Abonnement();
        abonnement.setApiObjetId(account);
        // The account must exist before the merge: the path carries this apiObjetId, and the last
        // call shows that an unknown one gives 404 instead.
        abonnementRepository.save(abonnement);
        String structure = uuid(), role = uuid(), user = uuid(), link = uuid();
        // One current timestamp for all rows, so each is newer than the server's; the second
        // merge's 2020 copy is older and must lose.
        String at = OffsetDateTime.now().toString();

        JsonNode merged = ok(HttpMethod.POST, "/api/abonnement/merge/all/" + account, Map.of(
                "structureList", List.of(Map.of("id", structure, "name", "Poste", "apiObjetId", account, "updateAt", at)),
                "accessRoleList", List.of(Map.of("id", role, "structureId", structure, "roleName", "GERANT", "updateAt", at)),
                "userAccountList", List.of(Map.of("id", user, "structureId", structure, "firstName", "Ali",
                        "password", "hash", "roleId", role, "updateAt", at)),
                "roleIdStructureIdList", List.of(Map.of("id", link, "userAccountId", user, "structureId", structure,
                        "roleId", role, "updateAt", at))));

        assertThat(merged.get("abonnement").get("id").asText()).isEqualTo(abonnement.getId());
        // findValuesAsText gathers every id field anywhere under structureList, so containsExactly
        // also proves no other structure came back for this account.
        assertThat(merged.get("structureList").findValuesAsText("id")).containsExactly(structure);
        assertThat(merged.get("structureList").get(0).get("abonnementId").asText()).isEqualTo(abonnement.getId());
        assertThat(merged.get("accessRoleList").findValuesAsText("roleName")).containsExactly("GERANT");
        assertThat(merged.get("userAccountList").findValuesAsText("firstName")).containsExactly("Ali");
        assertThat(merged.get("roleIdStructureIdList").findValuesAsText("id")).containsExactly(link);

        // an older copy of a server row, and a row of another account, are not taken
        JsonNode again = ok(HttpMethod.POST, "/api/abonnement/merge/all/" + account, Map.of(
                "structureList", List.of(
                        Map.of("id", structure, "name", "Ancien nom", "apiObjetId", account, "updateAt", "2020-01-01T00:00:00Z"),
                        Map.of("id", uuid(), "name", "Intrus", "apiObjetId", uuid(), "updateAt", at))));
        // Still Poste: the 2020 name lost to the newer stored row, and since only one name comes
        // back, the Intrus row with a foreign apiObjetId was not added.
        assertThat(again.get("structureList").findValuesAsText("name")).containsExactly("Poste");

        // An empty body for a random account id must give 404 rather than an empty merge.
        call(HttpMethod.POST, "/api/abonnement/merge/all/" + uuid(), Map.of()).andExpect(status().isNotFound());
    }
}
