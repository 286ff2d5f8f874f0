/*
 * Exercises the structure API with the structures of each test grouped under a random apiObjetId,
 * so lists show only that test's rows. Structures are created through the API by create. Products,
 * user accounts and role links are written straight through the repositories, so the tests can
 * read prices and access rules back. Each test then reads the results through the API and checks
 * the error answers, and names() turns a page or a list into structure names.
 */
package com.pelralio.suite.store.structure;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.RoleIdStructureId;
import com.pelralio.suite.store.models.UserAccount;
import com.pelralio.suite.store.repositories.EquipementRepository;
import com.pelralio.suite.store.repositories.RoleIdStructureIdRepository;
import com.pelralio.suite.store.repositories.UserAccountRepository;
import com.pelralio.suite.store.support.ApiTestSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

/** Jobs of /api/structure on the dev database. */
class StructureApiTest extends ApiTestSupport {

    private static final String URL = "/api/structure";

    /**
     * These repositories seed rows directly and, for products, read margins back after a TVA
     * change.
     */
    @Autowired
    private EquipementRepository equipementRepository;

    @Autowired
    private UserAccountRepository userAccountRepository;

    @Autowired
    private RoleIdStructureIdRepository roleIdStructureIdRepository;

    @Test
    void createdStructuresAreListedFilteredSortedAndReadBack() throws Exception {
        String account = UUID.randomUUID().toString();
        String a = create("Alpha", account, "Douala");
        String b = create("Beta", account, "Yaounde");

        // The current structure a still appears in its own list here.
        String list = URL + "?apiObjetId=" + account + "&currentStructureId=" + a;
        assertThat(names(ok(HttpMethod.GET, list, null))).containsExactlyInAnyOrder("Alpha", "Beta");
        // YAOU matches Beta only through its ville Yaounde, so the filter covers ville and ignores
        // case.
        assertThat(names(ok(HttpMethod.GET, list + "&filter=YAOU", null))).containsExactly("Beta");
        // sortBy=name with isAscending=false orders the names descending.
        assertThat(names(ok(HttpMethod.GET, URL + "/by-type?apiObjetId=" + account + "&currentStructureId=" + a
                + "&sortBy=name&isAscending=false", null))).containsExactly("Beta", "Alpha");

        JsonNode read = ok(HttpMethod.GET, URL + "/" + b, null);
        assertThat(read.get("name").asText()).isEqualTo("Beta");
        // A new structure starts with tva and factureCounter at zero.
        assertThat(read.get("tva").asDouble()).isZero();
        assertThat(read.get("factureCounter").asInt()).isZero();
    }

    @Test
    void updateChangesFieldsButKeepsTvaAccountAndCreation() throws Exception {
        String account = UUID.randomUUID().toString();
        String id = create("Avant", account, "Douala");
        JsonNode before = ok(HttpMethod.GET, URL + "/" + id, null);

        // tva 50 is sent as well, yet it reads back as 0 below: the general update leaves tva
        // unchanged.
        ok(HttpMethod.PUT, URL + "/" + id, Map.of("name", "Apres", "ville", "Kribi", "tva", 50));

        JsonNode after = ok(HttpMethod.GET, URL + "/" + id, null);
        assertThat(after.get("name").asText()).isEqualTo("Apres");
        assertThat(after.get("ville").asText()).isEqualTo("Kribi");
        assertThat(after.get("tva").asDouble()).isZero();
        assertThat(after.get("apiObjetId").asText()).isEqualTo(account);
        // createAt is compared as text with the value read before the update.
        assertThat(after.get("createAt").asText()).isEqualTo(before.get("createAt").asText());
    }

    @Test
    void deletedStructureIsHiddenFromReadsAndLists() throws Exception {
        String account = UUID.randomUUID().toString();
        String kept = create("Gardee", account, null);
        String gone = create("Supprimee", account, null);

        call(HttpMethod.DELETE, URL + "/" + gone, null).andExpect(status().isOk());

        // The deleted structure is hidden: both read and update answer 404.
        call(HttpMethod.GET, URL + "/" + gone, null).andExpect(status().isNotFound())
                .andExpect(jsonPath("$.message").value("Structure introuvable"));
        call(HttpMethod.PUT, URL + "/" + gone, Map.of("name", "x")).andExpect(status().isNotFound());
        // The deleted structure also drops out of the account's list.
        assertThat(names(ok(HttpMethod.GET, URL + "?apiObjetId=" + account + "&currentStructureId=" + kept, null)))
                .containsExactly("Gardee");
        // Deleting an unknown id also answers 404.
        call(HttpMethod.DELETE, URL + "/" + UUID.randomUUID(), null).andExpect(status().isNotFound());
    }

    @Test
    void linkMovesStructureFromLiaisonListToTransferListBothWays() throws Exception {
        String account = UUID.randomUUID().toString();
        String a = create("Source", account, null);
        String b = create("Destination", account, null);
        // A third structure that stays unlinked throughout.
        create("Autre", account, null);
        String liaison = URL + "/liaison?apiObjetId=" + account + "&currentStructureId=" + a;
        String transfer = URL + "/transfer?apiObjetId=" + account + "&currentStructureId=";

        // The liaison list shows the account's other structures not yet linked to the current one,
        // and never the current one itself.
        assertThat(names(ok(HttpMethod.GET, liaison, null))).containsExactlyInAnyOrder("Destination", "Autre");
        // Before any link, the transfer list is empty.
        assertThat(names(ok(HttpMethod.GET, transfer + a, null))).isEmpty();

        Map<String, String> link = Map.of("structureSourceId", a, "structureDestinationId", b,
                "apiObjetId", account, "userId", "u-" + UUID.randomUUID());
        call(HttpMethod.POST, URL + "/link", link).andExpect(status().isCreated())
                .andExpect(jsonPath("$.structureDestinationId").value(b));

        // After linking, Destination moves from the liaison list to the transfer list, and the
        // link is also seen from b.
        assertThat(names(ok(HttpMethod.GET, liaison, null))).containsExactly("Autre");
        assertThat(names(ok(HttpMethod.GET, transfer + a, null))).containsExactly("Destination");
        assertThat(names(ok(HttpMethod.GET, transfer + b, null))).containsExactly("Source");

        // Linking the same pair again is refused with a message.
        call(HttpMethod.POST, URL + "/link", link).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("Ces structures sont déjà liées"));
        // A structure cannot be linked to itself.
        call(HttpMethod.POST, URL + "/link", Map.of("structureSourceId", a, "structureDestinationId", a,
                "apiObjetId", account, "userId", "u")).andExpect(status().isBadRequest());
        call(HttpMethod.POST, URL + "/link", Map.of("structureSourceId", a, "apiObjetId", account, "userId", "u"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("L'identifiant de la structure destination est requis"));
    }

    @Test
    void tvaChangeKeepsEachProductSalePriceAndSetsDisplay() throws Exception {
        String id = create("Tva", UUID.randomUUID().toString(), null);
        // TVA 0 : 100 de prix d'achat à 25 % de marge = 125 TTC ; le second a un prix TTC saisi de 150.
        Equipement byMargin = product(id, 100.0, 25.0, null);
        // byPrice carries a margin of 10, but its costumPrix of 150 fixes its sale price.
        Equipement byPrice = product(id, 100.0, 10.0, 150.0);

        // Setting TVA to 18 keeps each sale price, so the margins drop by the rate. For byMargin,
        // 25−18=7. For byPrice, a price of 150 on a cost of 100 is a markup of 50, and 50−18=32.
        // As a check, 100×(1+(7+18)/100)=125 and 100×(1+(32+18)/100)=150.
        call(HttpMethod.PATCH, URL + "/" + id + "/tva", Map.of("tva", 18, "displayTVA", true))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.tva").value(18.0))
                .andExpect(jsonPath("$.displayTVA").value(true));

        // The margin is checked on the stored product, read through the repository.
        assertThat(equipementRepository.findById(byMargin.getId()).orElseThrow().getMargeProduit()).isEqualTo(7.0);
        assertThat(equipementRepository.findById(byPrice.getId()).orElseThrow().getMargeProduit()).isEqualTo(32.0);
        JsonNode read = ok(HttpMethod.GET, URL + "/" + id, null);
        assertThat(read.get("tva").asDouble()).isEqualTo(18.0);
        assertThat(read.get("displayTVA").asBoolean()).isTrue();

        // A rate of 150 is refused, and so is an unknown structure, with 400 rather than 404.
        call(HttpMethod.PATCH, URL + "/" + id + "/tva", Map.of("tva", 150)).andExpect(status().isBadRequest());
        call(HttpMethod.PATCH, URL + "/" + UUID.randomUUID() + "/tva", Map.of("tva", 5))
                .andExpect(status().isBadRequest());
    }

    @Test
    void userListsSeparateAccountListRolesAndUnassociatedStructures() throws Exception {
        String account = UUID.randomUUID().toString();
        String current = create("Courante", account, null);
        String listed = create("Listee", account, null);
        String byRole = create("ParRole", account, null);
        create("Libre", account, null);

        // The user is saved straight through the repository, with current as its structure and
        // listed in its structure list.
        UserAccount user = new UserAccount();
        user.setApiObjetId(account);
        user.setFirstName("Test");
        // "6" followed by up to eight digits taken from nanoTime gives a phone number that varies
        // between runs.
        user.setPhone("6" + (System.nanoTime() % 100_000_000L));
        user.setStructureId(current);
        user.setStructureListIds(new ArrayList<>(List.of(listed)));
        user = userAccountRepository.save(user);
        // A role record gives the user byRole through a separate link.
        RoleIdStructureId role = new RoleIdStructureId();
        role.setApiObjetId(account);
        role.setUserAccountId(user.getId());
        role.setStructureId(byRole);
        role.setRoleId(UUID.randomUUID().toString());
        roleIdStructureIdRepository.save(role);

        // my-structures returns the structure and the list held on the account, not the
        // role-linked one.
        assertThat(names(ok(HttpMethod.GET, URL + "/my-structures?userId=" + user.getId(), null)))
                .containsExactlyInAnyOrder("Courante", "Listee");
        // /user/{id} returns only the structures reached through role links.
        assertThat(names(ok(HttpMethod.GET, URL + "/user/" + user.getId(), null))).containsExactly("ParRole");
        // no-associate returns the account's structures tied to the user in none of these ways.
        assertThat(names(ok(HttpMethod.GET, URL + "/user/no-associate?userId=" + user.getId(), null)))
                .containsExactly("Libre");
        // A blank userId is refused.
        call(HttpMethod.GET, URL + "/my-structures?userId= ", null).andExpect(status().isBadRequest());
    }

    @Test
    void checkedInputsGetTheControllersErrorAnswers() throws Exception {
        // A missing name is checked, and reported with its own message.
        call(HttpMethod.POST, URL, Map.of("apiObjetId", UUID.randomUUID().toString()))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("Le nom de la structure est requis"));
        // Without apiObjetId the structure is refused with a separate message.
        call(HttpMethod.POST, URL, Map.of("name", "Sans compte")).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("L'identifiant apiObjetId est requis"));
        call(HttpMethod.GET, URL + "/" + UUID.randomUUID(), null).andExpect(status().isNotFound());
        // A blank currentStructureId is refused on the transfer list.
        call(HttpMethod.GET, URL + "/transfer?apiObjetId=x&currentStructureId= ", null)
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("L'identifiant de la structure courante est requis"));
    }

    private String create(String name, String account, String ville) throws Exception {
        // Map.of rejects null values, so a null ville selects the map without that key.
        Map<String, String> body = ville == null
                ? Map.of("name", name, "apiObjetId", account)
                : Map.of("name", name, "apiObjetId", account, "ville", ville);
        // Creation must answer 201; the id is read from the raw body with the inherited json
        // mapper.
        String out = call(HttpMethod.POST, URL, body).andExpect(status().isCreated()).andReturn()
                .getResponse().getContentAsString();
        return json.readTree(out).get("id").asText();
    }

    private Equipement product(String structureId, Double prix, Double marge, Double costumPrix) {
        Equipement e = new Equipement();
        e.setStructureId(structureId);
        e.setName("P-" + UUID.randomUUID());
        e.setPrix(prix);
        e.setMargeProduit(marge);
        e.setCostumPrix(costumPrix);
        return equipementRepository.save(e);
    }

    /** Names of a page (content) or of a list. */
    private static List<String> names(JsonNode node) {
        // Pages wrap their items in content, while plain lists are read as they are.
        JsonNode items = node.has("content") ? node.get("content") : node;
        List<String> out = new ArrayList<>();
        items.forEach(n -> out.add(n.get("name").asText()));
        return out;
    }
}
