package com.pelralio.suite.store.support;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.models.AdminAccount;
import com.pelralio.suite.store.models.enums.SubscriptionMode;
import com.pelralio.suite.store.repositories.AdminAccountRepository;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

/** Base of the API tests: the whole program (profile dev) on the test database, called through MockMvc. */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("dev")
public abstract class ApiTestSupport {

    /** Where the WhatsApp stand-in (stubs/whatsapp_api.py) lists the messages it accepted. */
    protected static final String WHATSAPP_RECEIVED = "http://127.0.0.1:8092/_received";
    /**
     * One HTTP client is shared by every test, for the calls that leave MockMvc.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @Autowired
    protected MockMvc mvc;

    @Autowired
    protected ObjectMapper json;

    @Autowired
    protected AdminAccountRepository adminAccountRepository;

    /** A Cameroonian mobile number no test has used, most likely. */
    public static String newPhone() {
        // Eight zero-padded random digits follow "+2376": 42 gives "+237600000042". There are
        // 100,000,000 choices, so a repeat is unlikely but possible.
        return "+2376" + String.format("%08d", ThreadLocalRandom.current().nextInt(100_000_000));
    }

    /**
     * Body of /api/register/complete for one structure, the owner's password being motdepasse1; email,
     * months and promo may be null.
     */
    public static Map<String, Object> registrationPayload(SubscriptionMode mode, String phone, String email, Integer months,
                                                          String promo) {
        // LinkedHashMap rather than Map.of, because months and promo may be null, which Map.of
        // refuses.
        Map<String, Object> step2 = new LinkedHashMap<>();
        step2.put("subscriptionMode", mode.name());
        step2.put("durationMonths", months);
        step2.put("numberOfStructures", 1);
        step2.put("promoCode", promo);
        Map<String, Object> userInfo = new LinkedHashMap<>(Map.of("firstName", "Awa", "lastName", "Ngo", "phone", phone,
                "password", "motdepasse1"));
        // Email is put apart from Map.of for the same reason: it may be null.
        userInfo.put("email", email);
        return Map.of(
                "step1Data", Map.of("businessType", Map.of("id", "autre", "name", "Autre")),
                "step2Data", step2,
                "step3Data", Map.of(
                        "userInfo", userInfo,
                        "companyInfo", Map.of("companyName", "Boutique " + phone, "companyPhone", phone),
                        "addressInfo", Map.of("street", "Rue 1", "city", "Douala", "country", "Cameroun")),
                "metadata", Map.of("countryCode", "CM", "callingCode", "+237", "packageName", "store"));
    }

    /**
     * Sends one JSON request. A String body goes as it is, any other object is written by the
     * context's ObjectMapper, and null sends no body.
     */
    protected ResultActions call(HttpMethod method, String url, Object body) throws Exception {
        var req = request(method, url).contentType(MediaType.APPLICATION_JSON);
        if (body != null) req.content(body instanceof String s ? s : json.writeValueAsString(body));
        return mvc.perform(req);
    }

    /**
     * Any 2xx passes. An empty body gives null, so callers that chain get() must only use this
     * where the endpoint returns JSON.
     */
    protected JsonNode ok(HttpMethod method, String url, Object body) throws Exception {
        String out = call(method, url, body).andExpect(status().is2xxSuccessful()).andReturn().getResponse().getContentAsString();
        return out.isEmpty() ? null : json.readTree(out);
    }

    /** A structure made through the API, with its own account id (apiObjetId); returns its JSON. */
    protected JsonNode newStructure(String name) throws Exception {
        // A fresh account id per structure keeps each test's structures apart.
        String apiObjetId = UUID.randomUUID().toString();
        return ok(HttpMethod.POST, "/api/structure", Map.of("name", name, "apiObjetId", apiObjetId));
    }

    /** A registration (/api/register/complete) of registrationPayload; returns its answer. */
    protected JsonNode register(SubscriptionMode mode, String phone, String email, Integer months, String promo)
            throws Exception {
        return ok(HttpMethod.POST, "/api/register/complete", registrationPayload(mode, phone, email, months, promo));
    }

    /** One row of a push; the row holds its own id. */
    protected static Map<String, Object> change(String table, Map<String, Object> row) {
        // The row must hold a non-null "id"; Map.of throws on a null value.
        return Map.of("tableName", table, "id", row.get("id"), "rowData", row);
    }

    /** Rows sent by /api/sync/manual/push as a device sends them; returns the answer (applied count, conflicts). */
    protected JsonNode push(String deviceId, String structureId, List<String> syncOrder, List<Map<String, Object>> changes)
            throws Exception {
        // Unlike ok(), this wants exactly 200.
        String out = call(HttpMethod.POST, "/api/sync/manual/push", Map.of("deviceId", deviceId,
                "structureId", structureId, "syncOrder", syncOrder, "changes", changes))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        return json.readTree(out);
    }

    /** An admin of the portal, password s3cret; returns its username. */
    protected String admin(boolean viewSyncStatus) {
        AdminAccount a = new AdminAccount();
        a.setUsername("admin-" + UUID.randomUUID());
        // Only the BCrypt hash is stored; signIn must be given "s3cret".
        a.setPassword(new BCryptPasswordEncoder().encode("s3cret"));
        a.setViewSyncStatus(viewSyncStatus);
        adminAccountRepository.save(a);
        return a.getUsername();
    }

    /** Signs in on /admin/login, expecting that redirect (any redirect when null); returns the session. */
    protected MockHttpSession signIn(String username, String password, String expectedRedirect) throws Exception {
        MockHttpSession session = new MockHttpSession();
        // The form login checks CSRF, so the post must carry a token or it is refused.
        mvc.perform(post("/admin/login").session(session).with(csrf())
                        .param("username", username).param("password", password))
                .andExpect(expectedRedirect == null ? status().is3xxRedirection() : redirectedUrl(expectedRedirect));
        return session;
    }

    /** Every message the WhatsApp stand-in accepted, oldest first. */
    protected JsonNode whatsAppMessages() throws Exception {
        // The status is not checked. The service at WHATSAPP_RECEIVED must be running, or the send
        // throws.
        return json.readTree(HTTP.send(HttpRequest.newBuilder(URI.create(WHATSAPP_RECEIVED)).build(),
                HttpResponse.BodyHandlers.ofString()).body());
    }
}
