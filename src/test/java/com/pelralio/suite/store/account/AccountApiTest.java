/*
 * Drives the account, access-role, sign-in and /api/connexion endpoints through the HTTP helpers
 * of ApiTestSupport, and each test starts from its own FREE registration made by register(), so no
 * test depends on another's accounts. register() turns a licence key into an owner account and
 * keeps, in the Account record, the ids that later calls need. Reset codes and licence resends are
 * checked by reading back the WhatsApp messages that whatsAppMessages() lists, filtered by
 * whatsApp() on phone and template, with firstParameter() pulling the code out of a message. Steps
 * within a test depend on their order: a role must exist before a collaborator is given it, and a
 * code must be asked for before it is tried.
 */
package com.pelralio.suite.store.account;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pelralio.suite.store.models.enums.SubscriptionMode;
import com.pelralio.suite.store.support.ApiTestSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * User accounts (/api/user-account), access roles (/api/access-role), sign-in (/api/auth) and the
 * server side of the local mode's sign-in, licence resend and password reset (/api/connexion).
 * Accounts come from a FREE registration; WhatsApp messages go to the stand-in on 127.0.0.1:8092.
 */
class AccountApiTest extends ApiTestSupport {

    /** The owner's password that registrationPayload sets. */
    private static final String PASSWORD = "motdepasse1";

    /** What a registration made: the owner's sign-in and the ids of its subscription. */
    private record Account(String phone, String userId, String structureId, String apiObjetId,
                           String abonnementId, String roleId, String licenceKey) {
    }

    /** FREE registration (/api/register/complete), then the account from its licence key. */
    private Account register() throws Exception {
        // A new phone on every call lets one test register twice, as
        // completedAbonnementGathersTheSubscriptionData does, and get two separate accounts.
        String phone = newPhone();
        // Only the licence key of the completed registration is kept; the account itself is made
        // by the next call, from that key, the same phone and PASSWORD.
        String licenceKey = register(SubscriptionMode.FREE, phone, null, null, null).get("licenceKey").asText();
        JsonNode data = ok(HttpMethod.POST, "/api/register/validate-licence-and-create-account",
                Map.of("licenceKey", licenceKey, "phone", phone, "password", PASSWORD));
        // The first entry of userAccountList is taken as the owner; its roleId is the structure's
        // Super Admin role, as byNameWithAStructureFindsThatStructuresRole checks.
        JsonNode owner = data.get("userAccountList").get(0);
        return new Account(phone, owner.get("id").asText(), owner.get("structureId").asText(),
                owner.get("apiObjetId").asText(), data.get("abonnement").get("id").asText(),
                owner.get("roleId").asText(), licenceKey);
    }

    /**
     * Only the emailOrphone and password keys are sent, and the phone goes in emailOrphone.
     */
    private Map<String, Object> login(String phone, String password) {
        return Map.of("emailOrphone", phone, "password", password);
    }

    /**
     * Every role made here opens on /caisse and grants only CAISSE;
     * rolesAreCreatedListedPagedUpdatedAndDeleted relies on that when an update without roles is
     * shown to keep CAISSE.
     */
    private String newRole(String structureId, String name) throws Exception {
        return ok(HttpMethod.POST, "/api/access-role",
                Map.of("roleName", name, "initialRoutes", "/caisse", "structureId", structureId, "roles", List.of("CAISSE")))
                .get("id").asText();
    }

    /**
     * Goes through call rather than ok because creation answers 201 Created; the lastName carries
     * the phone so each collaborator differs, and the department Ventes is read back later.
     */
    private JsonNode newCollaborator(Account account, String phone) throws Exception {
        return json.readTree(call(HttpMethod.POST, "/api/user-account/create-collaborateur", Map.of(
                "firstName", "Ali", "lastName", "Bamba-" + phone, "phone", phone, "password", "caisse123",
                "structureId", account.structureId(), "apiObjetId", account.apiObjetId(), "departementName", "Ventes"))
                .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString());
    }

    /** WhatsApp messages the stand-in accepted for this phone with this template, oldest first. */
    private List<JsonNode> whatsApp(String phone, String template) throws Exception {
        List<JsonNode> found = new ArrayList<>();
        for (JsonNode m : whatsAppMessages()) {
            // Both the recipient and the template name must match, so messages to other phones, or
            // a cle_licence message beside a code_reinitialisation one, are left out; the list
            // keeps the order of whatsAppMessages().
            if (phone.equals(m.get("to").asText()) && template.equals(m.get("template").asText())) found.add(m);
        }
        return found;
    }

    private static String firstParameter(JsonNode message) {
        // JSON pointer to the text of the first parameter of the first component, where a
        // code_reinitialisation message carries the four-digit code.
        return message.at("/body/template/components/0/parameters/0/text").asText();
    }

    @Test
    void registeredAccountSignsInAtAuthAndConnexion() throws Exception {
        Account a = register();

        // A sign-in answers with the whole subscription: the abonnement with its licence key, the
        // users and the links between users, roles and structures.
        JsonNode data = ok(HttpMethod.POST, "/api/auth/login", login(a.phone(), PASSWORD));
        assertThat(data.at("/abonnement/licenceKey").asText()).isEqualTo(a.licenceKey());
        assertThat(data.at("/userAccountList/0/phone").asText()).isEqualTo(a.phone());
        assertThat(data.at("/roleIdStructureIdList/0/userAccountId").asText()).isEqualTo(a.userId());

        // A wrong password and, below, an unknown phone both give 401, while a blank phone is
        // refused earlier with 400 and its own message.
        call(HttpMethod.POST, "/api/auth/login", login(a.phone(), "mauvais-pass")).andExpect(status().isUnauthorized());
        call(HttpMethod.POST, "/api/auth/login", login(" ", PASSWORD))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("Le numéro de téléphone est requis"));
        call(HttpMethod.POST, "/api/auth/login", login(newPhone(), PASSWORD)).andExpect(status().isUnauthorized());

        // the local mode signs in through the server's /api/connexion/completed
        assertThat(ok(HttpMethod.POST, "/api/connexion/completed", Map.of("phone", a.phone(), "password", PASSWORD))
                .at("/abonnement/id").asText()).isEqualTo(a.abonnementId());
    }

    @Test
    void completedAbonnementGathersTheSubscriptionData() throws Exception {
        Account a = register();
        String url = "/api/auth/completed-abonnement?userId=" + a.userId() + "&structureId=" + a.structureId()
                + "&abonnementId=";

        // With the matching user, structure and subscription the reply gathers one of each, and a
        // fresh owner has exactly one role-structure link.
        JsonNode data = ok(HttpMethod.GET, url + a.abonnementId(), null);
        assertThat(data.at("/abonnement/id").asText()).isEqualTo(a.abonnementId());
        assertThat(data.at("/userAccountList/0/id").asText()).isEqualTo(a.userId());
        assertThat(data.at("/structureList/0/id").asText()).isEqualTo(a.structureId());
        assertThat(data.at("/accessRoleList/0/id").asText()).isEqualTo(a.roleId());
        assertThat(data.get("roleIdStructureIdList")).hasSize(1);

        // A random subscription id gives 404, as does a real subscription asked for with another
        // account's user and structure.
        call(HttpMethod.GET, url + UUID.randomUUID(), null).andExpect(status().isNotFound());
        // another subscription's user and structure don't open this one
        Account other = register();
        call(HttpMethod.GET, "/api/auth/completed-abonnement?userId=" + other.userId() + "&structureId="
                + other.structureId() + "&abonnementId=" + a.abonnementId(), null).andExpect(status().isNotFound());
    }

    @Test
    void collaboratorGetsRoleAndStructureIsDisabledEnabledAndChangesPassword() throws Exception {
        Account a = register();
        String roleId = newRole(a.structureId(), "Caissier");
        String phone = newPhone();
        // The second creation reuses the phone and omits apiObjetId and departementName, and is
        // refused with 400.
        String id = newCollaborator(a, phone).get("id").asText();
        call(HttpMethod.POST, "/api/user-account/create-collaborateur", Map.of("firstName", "X", "lastName", "Y",
                "phone", phone, "password", "caisse123", "structureId", a.structureId()))
                .andExpect(status().isBadRequest());

        // no role in a structure yet: the account exists but can't sign in
        call(HttpMethod.POST, "/api/auth/login", login(phone, "caisse123")).andExpect(status().isUnauthorized());
        // Attaching the structure with a role is what lets the collaborator sign in below; changer
        // true is sent here, and the other test shows that with false the current structure stays
        // as it was.
        JsonNode user = ok(HttpMethod.POST, "/api/user-account/" + id + "/structure/" + a.structureId(),
                Map.of("roleId", roleId, "changer", true));
        assertThat(user.get("roleId").asText()).isEqualTo(roleId);
        assertThat(ok(HttpMethod.GET, "/api/user-account/" + id + "/roles", null).at("/0/roleName").asText()).isEqualTo("Caissier");
        assertThat(ok(HttpMethod.GET, "/api/user-account/" + id + "/role-structure?structureId=" + a.structureId(), null)
                .get("roleId").asText()).isEqualTo(roleId);
        assertThat(ok(HttpMethod.GET, "/api/user-account/" + id + "/departements", null).at("/0/departementName").asText())
                .isEqualTo("Ventes");
        assertThat(ok(HttpMethod.GET, "/api/user-account/" + id, null).get("phone").asText()).isEqualTo(phone);
        // The filter drops the phone's first digit, so a partial phone still matches; the phone is
        // new, hence exactly one result.
        JsonNode page = ok(HttpMethod.GET, "/api/user-account/all?structureId=" + a.structureId() + "&filter=" + phone.substring(1), null);
        assertThat(page.get("totalElements").asInt()).isEqualTo(1);
        assertThat(page.at("/content/0/structureRolesListIds/0/roleId").asText()).isEqualTo(roleId);
        ok(HttpMethod.POST, "/api/auth/login", login(phone, "caisse123"));

        // A disabled account is refused at sign-in even with its right password, and enable brings
        // it back.
        assertThat(ok(HttpMethod.PUT, "/api/user-account/" + id + "/disable", null).get("enabled").asBoolean()).isFalse();
        call(HttpMethod.POST, "/api/auth/login", login(phone, "caisse123")).andExpect(status().isUnauthorized());
        assertThat(ok(HttpMethod.PUT, "/api/user-account/" + id + "/enable", null).get("enabled").asBoolean()).isTrue();

        // A three-character password is refused with 400, while nouveau99 replaces caisse123,
        // after which only the new one signs in.
        call(HttpMethod.PUT, "/api/user-account/" + id + "/change-password", Map.of("newPassword", "abc"))
                .andExpect(status().isBadRequest());
        ok(HttpMethod.PUT, "/api/user-account/" + id + "/change-password", Map.of("newPassword", "nouveau99"));
        call(HttpMethod.POST, "/api/auth/login", login(phone, "caisse123")).andExpect(status().isUnauthorized());
        assertThat(ok(HttpMethod.POST, "/api/auth/login", login(phone, "nouveau99")).at("/abonnement/id").asText())
                .isEqualTo(a.abonnementId());
    }

    @Test
    void collaboratorIsUpdatedAndMovedBetweenStructures() throws Exception {
        Account a = register();
        String roleId = newRole(a.structureId(), "Vendeur");
        String phone = newPhone();
        String id = newCollaborator(a, phone).get("id").asText();
        ok(HttpMethod.POST, "/api/user-account/" + id + "/structure/" + a.structureId(), Map.of("roleId", roleId, "changer", true));
        String annexe = ok(HttpMethod.POST, "/api/structure", Map.of("name", "Annexe", "apiObjetId", a.apiObjetId())).get("id").asText();

        // the whole account is sent back; the stored password is kept
        ObjectNode edited = (ObjectNode) ok(HttpMethod.GET, "/api/user-account/" + id, null);
        // The password is sent as null; the sign-in that follows with caisse123 shows that the
        // update kept the stored one.
        edited.put("lastName", "Traore").putNull("password");
        assertThat(ok(HttpMethod.PUT, "/api/user-account", edited).get("lastName").asText()).isEqualTo("Traore");
        ok(HttpMethod.POST, "/api/auth/login", login(phone, "caisse123"));

        // Moving to a structure the collaborator isn't attached to yet gives 400; the same move
        // works once the annexe is added.
        call(HttpMethod.PUT, "/api/user-account/" + id + "/current-structure/" + annexe, null).andExpect(status().isBadRequest());
        // With changer false the annexe joins structureListIds but structureId stays on the first
        // structure.
        JsonNode user = ok(HttpMethod.POST, "/api/user-account/phone/" + phone + "/structure/" + annexe,
                Map.of("roleId", roleId, "changer", false));
        assertThat(user.get("structureId").asText()).isEqualTo(a.structureId());
        assertThat(user.get("structureListIds")).extracting(JsonNode::asText).contains(a.structureId(), annexe);
        assertThat(ok(HttpMethod.PUT, "/api/user-account/" + id + "/current-structure/" + annexe, null)
                .get("structureId").asText()).isEqualTo(annexe);

        // Detaching the annexe while it is current leaves structureId null, not the first
        // structure, and the collaborator's roles stay on the first structure only.
        user = ok(HttpMethod.DELETE, "/api/user-account/" + id + "/structure/" + annexe, null);
        assertThat(user.get("structureId").isNull()).isTrue();
        assertThat(user.get("structureListIds")).extracting(JsonNode::asText).doesNotContain(annexe);
        assertThat(ok(HttpMethod.GET, "/api/user-account/" + id + "/roles", null)).extracting(r -> r.get("structureId").asText())
                .containsExactly(a.structureId());
    }

    @Test
    void rolesAreCreatedListedPagedUpdatedAndDeleted() throws Exception {
        // The random part keeps the structure name apart from those of other runs.
        String structureId = newStructure("Roles " + UUID.randomUUID()).get("id").asText();
        String caissier = newRole(structureId, "Caissier");
        String gerant = newRole(structureId, "Gerant");
        // The same role name in the same structure gives 409 Conflict; a role without
        // initialRoutes gives 400.
        call(HttpMethod.POST, "/api/access-role", Map.of("roleName", "Caissier", "initialRoutes", "/x", "structureId", structureId))
                .andExpect(status().isConflict());
        call(HttpMethod.POST, "/api/access-role", Map.of("roleName", "Sans route", "structureId", structureId))
                .andExpect(status().isBadRequest());

        assertThat(ok(HttpMethod.GET, "/api/access-role/" + caissier, null).get("roleName").asText()).isEqualTo("Caissier");
        // The filter GER finds Gerant, so it matches part of the name whatever its case.
        assertThat(ok(HttpMethod.GET, "/api/access-role?structureId=" + structureId + "&filter=GER", null)
                .at("/content/0/id").asText()).isEqualTo(gerant);
        // Two roles at one per page make two pages, and Caissier comes first.
        JsonNode page = ok(HttpMethod.GET, "/api/access-role/structure/" + structureId + "/page?size=1", null);
        assertThat(page.get("totalPages").asInt()).isEqualTo(2);
        assertThat(page.at("/content/0/id").asText()).isEqualTo(caissier);
        assertThat(ok(HttpMethod.GET, "/api/access-role/structure/" + structureId, null)).hasSize(2);
        assertThat(ok(HttpMethod.GET, "/api/access-role/structure/" + structureId + "/name/Gerant", null).get("id").asText())
                .isEqualTo(gerant);
        assertThat(ok(HttpMethod.GET, "/api/access-role/exists?roleName=Gerant&structureId=" + structureId, null).asBoolean()).isTrue();
        assertThat(ok(HttpMethod.GET, "/api/access-role/all", null)).extracting(r -> r.get("id").asText()).contains(caissier, gerant);

        // A random name keeps the renamed role from matching any other role, above all in the
        // global /all and exists lookups.
        String manager = "Manager-" + UUID.randomUUID();
        // The update sends neither structureId nor roles, and both keep their old values; the next
        // update, which does send roles, replaces CAISSE with exactly the two given.
        JsonNode updated = ok(HttpMethod.PUT, "/api/access-role/" + gerant, Map.of("roleName", manager, "initialRoutes", "/stats"));
        assertThat(updated.get("structureId").asText()).isEqualTo(structureId);
        assertThat(ok(HttpMethod.GET, "/api/access-role/" + gerant, null).get("roles")).extracting(JsonNode::asText)
                .containsExactly("CAISSE");
        ok(HttpMethod.PUT, "/api/access-role/" + caissier, Map.of("roleName", "Caissier", "initialRoutes", "/caisse",
                "roles", List.of("MAGASIN_RESTOCKAGE", "MAGASIN_DESTOCKAGE")));
        assertThat(ok(HttpMethod.GET, "/api/access-role/" + caissier, null).get("roles")).extracting(JsonNode::asText)
                .containsExactly("MAGASIN_RESTOCKAGE", "MAGASIN_DESTOCKAGE");
        assertThat(ok(HttpMethod.GET, "/api/access-role/by-name/" + manager + "?structureId=" + structureId, null)
                .get("initialRoutes").asText()).isEqualTo("/stats");
        // by-name is scoped to the structure: the same name under a random structure id gives 404.
        call(HttpMethod.GET, "/api/access-role/by-name/" + manager + "?structureId=" + UUID.randomUUID(), null)
                .andExpect(status().isNotFound());

        // The first delete answers 200; afterwards both reading and deleting that role again give
        // 404, and the structure keeps one role.
        call(HttpMethod.DELETE, "/api/access-role/" + gerant, null).andExpect(status().isOk());
        call(HttpMethod.GET, "/api/access-role/" + gerant, null).andExpect(status().isNotFound());
        call(HttpMethod.DELETE, "/api/access-role/" + gerant, null).andExpect(status().isNotFound());
        assertThat(ok(HttpMethod.GET, "/api/access-role?structureId=" + structureId, null).get("totalElements").asInt()).isEqualTo(1);
        assertThat(ok(HttpMethod.GET, "/api/access-role/exists?roleName=" + manager + "&structureId=" + structureId, null).asBoolean()).isFalse();
    }

    @Test
    void byNameWithAStructureFindsThatStructuresRole() throws Exception {
        // Both registrations have a role named Super Admin, so each lookup must return the one of
        // the structure asked for.
        for (Account a : List.of(register(), register())) {
            assertThat(ok(HttpMethod.GET, "/api/access-role/by-name/Super Admin?structureId=" + a.structureId(), null)
                    .get("id").asText()).isEqualTo(a.roleId());
        }
    }

    @Test
    void aHeldRoleIsRenamedOnItsHoldersAndCannotBeDeleted() throws Exception {
        Account a = register();
        assertThat(ok(HttpMethod.GET, "/api/access-role/user/" + a.userId(), null)).extracting(r -> r.get("id").asText())
                .containsExactly(a.roleId());

        // Renaming a role shows at once on its holder, both in the role list and in the account's
        // role field.
        ok(HttpMethod.PUT, "/api/access-role/" + a.roleId(), Map.of("roleName", "Patron", "initialRoutes", "/accueil"));
        assertThat(ok(HttpMethod.GET, "/api/user-account/" + a.userId() + "/roles", null).at("/0/roleName").asText()).isEqualTo("Patron");
        assertThat(ok(HttpMethod.GET, "/api/user-account/" + a.userId(), null).get("role").asText()).isEqualTo("Patron");

        // A role that a user still holds can't be deleted (400) and stays readable.
        call(HttpMethod.DELETE, "/api/access-role/" + a.roleId(), null).andExpect(status().isBadRequest());
        ok(HttpMethod.GET, "/api/access-role/" + a.roleId(), null);
    }

    @Test
    void resetCodeSentByWhatsAppSetsANewPassword() throws Exception {
        Account a = register();
        ok(HttpMethod.POST, "/api/connexion/get-code-reset-pass", Map.of("phone", a.phone()));
        List<JsonNode> sent = whatsApp(a.phone(), "code_reinitialisation");
        assertThat(sent).hasSize(1);
        String code = firstParameter(sent.get(0));
        assertThat(code).matches("\\d{4}");
        // Adding one modulo 10 000 keeps four digits and always differs from the code: 0420 gives
        // 0421 and 9999 gives 0000.
        String wrong = String.format("%04d", (Integer.parseInt(code) + 1) % 10_000);

        // A wrong code and a valid code with a too-weak password are both refused, and the code
        // stays usable, since the next call with it succeeds.
        call(HttpMethod.POST, "/api/connexion/reset-password", Map.of("phone", a.phone(), "code", wrong, "newPassword", "neuf1234"))
                .andExpect(status().isBadRequest());
        call(HttpMethod.POST, "/api/connexion/reset-password", Map.of("phone", a.phone(), "code", code, "newPassword", "abc"))
                .andExpect(status().isBadRequest());
        ok(HttpMethod.POST, "/api/connexion/reset-password", Map.of("phone", a.phone(), "code", code, "newPassword", "neuf1234"));
        // A code works only once: after the reset it is refused.
        call(HttpMethod.POST, "/api/connexion/reset-password", Map.of("phone", a.phone(), "code", code, "newPassword", "autre123"))
                .andExpect(status().isBadRequest());

        call(HttpMethod.POST, "/api/auth/login", login(a.phone(), PASSWORD)).andExpect(status().isUnauthorized());
        ok(HttpMethod.POST, "/api/auth/login", login(a.phone(), "neuf1234"));
        // Asking for a code for a phone with no account gives 401.
        call(HttpMethod.POST, "/api/connexion/get-code-reset-pass", Map.of("phone", newPhone())).andExpect(status().isUnauthorized());

        // five wrong codes cancel the code in progress
        ok(HttpMethod.POST, "/api/connexion/get-code-reset-pass", Map.of("phone", a.phone()));
        // The second code_reinitialisation message for this phone holds the new code.
        String second = firstParameter(whatsApp(a.phone(), "code_reinitialisation").get(1));
        // Sends second+1, second+2 and so on modulo 10 000, skipping the value of the first,
        // already used code; i counts every candidate, tried only those sent, so exactly five
        // wrong codes go out.
        for (int i = 1, tried = 0; tried < 5; i++) {
            String guess = String.format("%04d", (Integer.parseInt(second) + i) % 10_000);
            if (guess.equals(code)) continue;
            call(HttpMethod.POST, "/api/connexion/reset-password", Map.of("phone", a.phone(), "code", guess, "newPassword", "autre123"))
                    .andExpect(status().isBadRequest());
            tried++;
        }
        // After those five failures even the genuine new code is refused.
        call(HttpMethod.POST, "/api/connexion/reset-password", Map.of("phone", a.phone(), "code", second, "newPassword", "autre123"))
                .andExpect(status().isBadRequest());
    }

    @Test
    void licenceIsResentByWhatsApp() throws Exception {
        Account a = register();
        // Counting earlier cle_licence messages makes the check hold however many the registration
        // itself sent.
        int before = whatsApp(a.phone(), "cle_licence").size();

        // A wrong password gives 401 and must not send anything; only the right one adds a
        // message.
        call(HttpMethod.POST, "/api/connexion/resend-licence", Map.of("phone", a.phone(), "password", "mauvais-pass"))
                .andExpect(status().isUnauthorized());
        ok(HttpMethod.POST, "/api/connexion/resend-licence", Map.of("phone", a.phone(), "password", PASSWORD));

        List<JsonNode> sent = whatsApp(a.phone(), "cle_licence");
        assertThat(sent).hasSize(before + 1);
        // All text parameters of the last message are searched, so the key may sit in any of them.
        assertThat(sent.get(sent.size() - 1).at("/body/template/components/0/parameters").findValuesAsText("text"))
                .contains(a.licenceKey());
    }
}
