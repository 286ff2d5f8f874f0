/*
 * Drives registration from end to end through the HTTP helpers inherited from ApiTestSupport
 * (call, ok, register, registrationPayload, newPhone, whatsAppMessages) and then checks the
 * account, subscription, promo-code and licence endpoints. Each test proves delivery by counting
 * two things: mails held by a class-wide GreenMail SMTP server, and WhatsApp messages returned by
 * whatsAppMessages, both filtered by recipient and licence key. Paid registrations are moved to
 * paid or failed by posting to test paths of the payment gateway stub before calling
 * confirm-payment. Keys are decoded locally with ShortLicenceService so their dates can be
 * compared with what the server stored. Every test uses fresh phones, emails and codes, because
 * the mail server and database keep data between tests.
 */
package com.pelralio.suite.store.registration;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;
import static org.assertj.core.data.Offset.offset;
import static org.hamcrest.Matchers.startsWith;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.pelralio.suite.store.MainTest;
import com.pelralio.suite.store.models.RegistrationPromoCode;
import com.pelralio.suite.store.models.enums.SubscriptionMode;
import com.pelralio.suite.store.repositories.AbonnementPromoCodeRepository;
import com.pelralio.suite.store.repositories.RegistrationPromoCodeRepository;
import com.pelralio.suite.store.services.ShortLicenceService;
import com.pelralio.suite.store.support.ApiTestSupport;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

/**
 * Registration (/api/register), subscriptions (/api/abonnement, /api/abonnement-infos), promo codes
 * and the licence keys of MainTest. Mail goes to a GreenMail SMTP server on 3025 for this class; the
 * WhatsApp and payment gateway stand-ins of stubs/ run on 127.0.0.1:8092 and :8091.
 */
class RegistrationTest extends ApiTestSupport {

    /**
     * withPerMethodLifecycle(false) keeps one server and its received mail for the whole class, so
     * counts add up across tests. That is why mailsTo filters by a unique address and the key
     * instead of counting all mail.
     */
    @RegisterExtension
    static GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP).withPerMethodLifecycle(false);

    /**
     * paiementUrl is asserted to equal this base plus /pay/ and the payment id, so it must match
     * the gateway address the application uses.
     */
    private static final String PAYMENT_STUB = "http://127.0.0.1:8091";
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @Autowired
    private RegistrationPromoCodeRepository promoCodeRepository;

    @Autowired
    private AbonnementPromoCodeRepository promoCodeAbonnementRepository;

    /**
     * LinkedHashMap keeps the three fields in a fixed order in the JSON body. The keys are the
     * names the validate-licence and resend endpoints read.
     */
    private Map<String, String> credentials(String key, String phone, String password) {
        Map<String, String> body = new LinkedHashMap<>();
        body.put("licenceKey", key);
        body.put("phone", phone);
        body.put("password", password);
        return body;
    }

    /** A POST with no body to a test path of the payment gateway stand-in. */
    private static void stub(String url) throws Exception {
        // The response is discarded; the effect of a stub call is seen only through the next
        // confirm-payment answer.
        HTTP.send(HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.noBody()).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** Licence-key templates the WhatsApp stand-in got for this phone. */
    private long whatsAppMessagesTo(String phone, String key) throws Exception {
        long n = 0;
        for (JsonNode m : whatsAppMessages()) {
            // The phone must match exactly. The key is searched in the JSON text of the whole body
            // node, so it may sit anywhere among the template's parameters.
            if (m.path("to").asText().equals(phone) && m.path("body").toString().contains(key)) n++;
        }
        return n;
    }

    /** Mails GreenMail got for this address whose body holds the key. */
    private long mailsTo(String address, String key) throws Exception {
        long n = 0;
        for (MimeMessage m : smtp.getReceivedMessages()) {
            // Only TO recipients are compared, as exact strings, and the decoded body must contain
            // the key, so a resend to another address is not counted here.
            if (Arrays.stream(m.getRecipients(Message.RecipientType.TO)).anyMatch(a -> a.toString().equals(address))
                    && GreenMailUtil.getBody(m).contains(key)) n++;
        }
        return n;
    }

    /**
     * Saves the code before any API call so the server can find it. Only the discount, its mode
     * and the expiry vary; the rebate is always 10 percent.
     */
    private RegistrationPromoCode promo(String code, double remise, boolean percent, OffsetDateTime expireAt) {
        RegistrationPromoCode p = new RegistrationPromoCode();
        p.setCodePromo(code);
        p.setRemise(remise);
        p.setRemisePercentMode(percent);
        p.setRestourne(10d);
        p.setRestournePercentMode(true);
        p.setExpireAt(expireAt);
        return promoCodeRepository.save(p);
    }

    @Test
    void freeRegistrationGivesAKeyThatCreatesTheAccount() throws Exception {
        String phone = newPhone();
        String email = "free-" + UUID.randomUUID() + "@example.com";
        // FREE mode with no month count and no promo code is paid at once, so the key comes back
        // in the registration answer.
        JsonNode reg = register(SubscriptionMode.FREE, phone, email, null, null);
        String key = reg.get("licenceKey").asText();
        assertThat(reg.get("paymentStatus").asText()).isEqualTo("SUCCEEDED");
        assertThat(mailsTo(email, key)).isEqualTo(1);
        assertThat(whatsAppMessagesTo(phone, key)).isEqualTo(1);

        // An altered key, and a well-signed key that no registration gave, are refused.
        String altered = key.substring(0, key.length() - 1) + (key.endsWith("A") ? "B" : "A");
        call(HttpMethod.POST, "/api/register/validate-licence-and-create-account", credentials(altered, phone, "motdepasse1"))
                .andExpect(status().isBadRequest());
        String foreign = new ShortLicenceService().generateLicenceKey(UUID.randomUUID().toString(),
                OffsetDateTime.now(), OffsetDateTime.now().plusMonths(1), SubscriptionMode.FREE);
        // A locally built key that no registration issued gives 404, whereas the altered key above
        // gives 400, so the two checks tell a malformed key from an unknown one.
        call(HttpMethod.POST, "/api/register/validate-licence-and-create-account", credentials(foreign, phone, "motdepasse1"))
                .andExpect(status().isNotFound());
        // The right key with another phone is refused with 400, and the message starts with
        // PHONE_MISMATCH.
        call(HttpMethod.POST, "/api/register/validate-licence-and-create-account", credentials(key, newPhone(), "motdepasse1"))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.message").value(startsWith("PHONE_MISMATCH")));

        // The answer ties the objects together by id: abonnement to structure, structure to user,
        // user to role, and the role-structure pair back to the structure.
        JsonNode account = ok(HttpMethod.POST, "/api/register/validate-licence-and-create-account", credentials(key, phone, "motdepasse1"));
        JsonNode abonnement = account.get("abonnement");
        assertThat(abonnement.get("subscriptionMode").asText()).isEqualTo("FREE");
        assertThat(abonnement.get("licenceKey").asText()).isEqualTo(key);
        assertThat(abonnement.get("apiObjetId").asText()).isEqualTo(reg.get("apiObjetId").asText());
        JsonNode structure = account.get("structureList").get(0);
        assertThat(structure.get("abonnementId").asText()).isEqualTo(abonnement.get("id").asText());
        JsonNode user = account.get("userAccountList").get(0);
        assertThat(user.get("phone").asText()).isEqualTo(phone);
        assertThat(user.get("structureId").asText()).isEqualTo(structure.get("id").asText());
        assertThat(account.get("accessRoleList").get(0).get("id").asText()).isEqualTo(user.get("roleId").asText());
        assertThat(account.get("roleIdStructureIdList").get(0).get("structureId").asText()).isEqualTo(structure.get("id").asText());

        // Once made, the same key logs in with the right password only, and a new registration of the phone is refused.
        ok(HttpMethod.POST, "/api/register/validate-licence-and-create-account", credentials(key, phone, "motdepasse1"));
        // The account exists by now, so a wrong password is answered 401 rather than re-creating
        // anything.
        call(HttpMethod.POST, "/api/register/validate-licence-and-create-account", credentials(key, phone, "mauvais-mdp"))
                .andExpect(status().isUnauthorized());
        // The same phone registering again is a conflict (409).
        call(HttpMethod.POST, "/api/register/complete", registrationPayload(SubscriptionMode.FREE, phone, email, null, null))
                .andExpect(status().isConflict());
        // A malformed phone is rejected with 400 before any conflict check can apply.
        call(HttpMethod.POST, "/api/register/complete", registrationPayload(SubscriptionMode.FREE, "77-12", email, null, null))
                .andExpect(status().isBadRequest());
    }

    @Test
    void trialRegistrationGivesAOneMonthTrialAccount() throws Exception {
        String phone = newPhone();
        // Six months are asked for, yet the key expires one month after creation, so the month
        // count does not lengthen a trial.
        JsonNode reg = register(SubscriptionMode.TRIAL, phone, "trial-" + UUID.randomUUID() + "@example.com", 6, null);
        String key = reg.get("licenceKey").asText();
        ShortLicenceService.LicenceData data = new ShortLicenceService().decodeLicenceKey(key);
        assertThat(data.getSubscriptionMode()).isEqualTo(SubscriptionMode.TRIAL);
        assertThat(data.getExpireAt()).isEqualTo(data.getCreatedAt().plusMonths(1));

        JsonNode abonnement = ok(HttpMethod.POST, "/api/register/validate-licence-and-create-account",
                credentials(key, phone, "motdepasse1")).get("abonnement");
        assertThat(abonnement.get("subscriptionMode").asText()).isEqualTo("TRIAL");
        // Compared as epoch seconds, so a different offset or sub-second part in the JSON does not
        // matter.
        assertThat(OffsetDateTime.parse(abonnement.get("expireAt").asText()).toEpochSecond())
                .isEqualTo(data.getExpireAt().toEpochSecond());
    }

    @Test
    void licenceIsResentByEmailAndWhatsAppBeforeAndAfterTheAccountIsMade() throws Exception {
        String phone = newPhone();
        String key = register(SubscriptionMode.FREE, phone, "first-" + UUID.randomUUID() + "@example.com", null, null)
                .get("licenceKey").asText();
        String other = "resend-" + UUID.randomUUID() + "@example.com";
        // Both maps use the same phone and the same new address and differ only in the password.
        Map<String, String> right = Map.of("phone", phone, "password", "motdepasse1", "email", other);
        Map<String, String> wrong = Map.of("phone", phone, "password", "mauvais-mdp", "email", other);

        // Before the account exists the password is the one of the registration.
        call(HttpMethod.POST, "/api/register/resend-licence-email", wrong).andExpect(status().isUnauthorized());
        call(HttpMethod.POST, "/api/register/resend-licence-whatsapp", wrong).andExpect(status().isUnauthorized());
        // An unregistered phone gives 404 whatever password is sent.
        call(HttpMethod.POST, "/api/register/resend-licence-email", Map.of("phone", newPhone(), "password", "x", "email", other))
                .andExpect(status().isNotFound());
        ok(HttpMethod.POST, "/api/register/resend-licence-email", right);
        ok(HttpMethod.POST, "/api/register/resend-licence-whatsapp", right);
        // Mail count is 1 because the resend goes to the new address, not to the one used at
        // registration.
        assertThat(mailsTo(other, key)).isEqualTo(1);
        // Two WhatsApp messages: one from the registration itself and one from this resend.
        assertThat(whatsAppMessagesTo(phone, key)).isEqualTo(2);

        // After, it is the account's (hashed) password.
        ok(HttpMethod.POST, "/api/register/validate-licence-and-create-account", credentials(key, phone, "motdepasse1"));
        call(HttpMethod.POST, "/api/register/resend-licence-email", wrong).andExpect(status().isUnauthorized());
        ok(HttpMethod.POST, "/api/register/resend-licence-email", right);
        ok(HttpMethod.POST, "/api/register/resend-licence-whatsapp", right);
        // Two mails to the new address now: the resend before the account existed and this one.
        assertThat(mailsTo(other, key)).isEqualTo(2);
        // Three messages: the registration, the first resend and this one.
        assertThat(whatsAppMessagesTo(phone, key)).isEqualTo(3);
    }

    @Test
    void directPaymentStaysPendingUntilTheGatewaySaysPaidAndKeepsItsPromoCode() throws Exception {
        String code = "PROMO-" + UUID.randomUUID();
        // A 20 percent discount that expires in five days.
        RegistrationPromoCode promo = promo(code, 20, true, OffsetDateTime.now().plusDays(5));
        String phone = newPhone();
        String email = "pay-" + UUID.randomUUID() + "@example.com";
        // Twelve months, so the one-year reduction applies on top of the promo code.
        JsonNode reg = register(SubscriptionMode.DIRECT_PAYMENT, phone, email, 12, code);
        String id = reg.get("id").asText();
        // 12 months: base cost in XAF less the one-year reduction (40 %), then the 20 % promo code.
        double full = 15.27 * 655.957 * 0.6 * 12;
        // Worked numbers: 15.27 × 655.957 ≈ 10016.46, × 0.6 ≈ 6009.88, × 12 ≈ 72118.54, and after
        // the 20 percent code ≈ 57694.83, with 0.01 allowed.
        assertThat(reg.get("amount").asDouble()).isCloseTo(full * 0.8, offset(0.01));
        assertThat(reg.get("promoCode").asText()).isEqualTo(code);
        assertThat(reg.get("paiementUrl").asText()).isEqualTo(PAYMENT_STUB + "/pay/" + id);
        assertThat(reg.get("paymentStatus").asText()).isEqualTo("PENDING");
        // get returns a JSON null node only when the field is present with a null value. If the
        // field were absent, get would return Java null and this line would throw, so the answer
        // must carry licenceKey explicitly.
        assertThat(reg.get("licenceKey").isNull()).isTrue();

        // Confirming before the gateway reports anything leaves the payment PENDING and issues no
        // key.
        JsonNode pending = ok(HttpMethod.POST, "/api/register/confirm-payment?paymentHistoryId=" + id, null);
        assertThat(pending.get("paymentStatus").asText()).isEqualTo("PENDING");
        assertThat(pending.get("licenceKey").isNull()).isTrue();

        // This test path makes the gateway stub report the deposit with this id as paid.
        stub(PAYMENT_STUB + "/_test/deposits/" + id + "/paid");
        // Only after the gateway reports payment does confirm-payment give SUCCEEDED, a key and
        // the mail and WhatsApp messages.
        JsonNode paid = ok(HttpMethod.POST, "/api/register/confirm-payment?paymentHistoryId=" + id, null);
        String key = paid.get("licenceKey").asText();
        assertThat(paid.get("paymentStatus").asText()).isEqualTo("SUCCEEDED");
        assertThat(mailsTo(email, key)).isEqualTo(1);
        assertThat(whatsAppMessagesTo(phone, key)).isEqualTo(1);
        // Made again from the same inputs, the key is the same, and the messages are not sent twice.
        assertThat(ok(HttpMethod.POST, "/api/register/confirm-payment?paymentHistoryId=" + id, null).get("licenceKey").asText())
                .isEqualTo(key);
        assertThat(mailsTo(email, key)).isEqualTo(1);

        // Another registration in between must not lose the promo code of this one.
        register(SubscriptionMode.FREE, newPhone(), "other-" + UUID.randomUUID() + "@example.com", null, null);
        JsonNode abonnement = ok(HttpMethod.POST, "/api/register/validate-licence-and-create-account",
                credentials(key, phone, "motdepasse1")).get("abonnement");
        assertThat(abonnement.get("subscriptionMode").asText()).isEqualTo("DIRECT_PAYMENT");
        // The subscription total is the discounted registration amount, so the promo code reached
        // the account even after another registration came in between.
        assertThat(abonnement.get("total").asDouble()).isEqualTo(reg.get("amount").asDouble());
        // Exactly one link row must tie the new subscription to this promo code.
        assertThat(promoCodeAbonnementRepository.findByIdAbonnement(abonnement.get("id").asText()))
                .singleElement().satisfies(link -> assertThat(link.getIdPromoCode()).isEqualTo(promo.getId()));
        // The code is new to this test, so its running total equals this single payment.
        assertThat(promoCodeRepository.findById(promo.getId()).orElseThrow().getMontantTotal())
                .isCloseTo(reg.get("amount").asDouble(), offset(0.01));

        // A payment the gateway reports failed ends FAILED, with no key.
        String failedId = register(SubscriptionMode.DIRECT_PAYMENT, newPhone(), email, 3, null).get("id").asText();
        stub(PAYMENT_STUB + "/_test/deposits/" + failedId + "/failed");
        JsonNode failed = ok(HttpMethod.POST, "/api/register/confirm-payment?paymentHistoryId=" + failedId, null);
        assertThat(failed.get("paymentStatus").asText()).isEqualTo("FAILED");
        assertThat(failed.get("licenceKey").isNull()).isTrue();
    }

    @Test
    void promoCodeGivesItsDiscountAndAnUnknownOrExpiredOneIsRefused() throws Exception {
        String code = "REMISE-" + UUID.randomUUID();
        // A fixed discount of 1500 (percent mode off) is reported with type MONTANT_FIXE.
        promo(code, 1500, false, OffsetDateTime.now().plusDays(1));
        call(HttpMethod.GET, "/api/promo-code/" + code + "/remise", null)
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.valid").value(true))
                .andExpect(jsonPath("$.remise.valeur").value(1500.0))
                .andExpect(jsonPath("$.remise.type").value("MONTANT_FIXE"));

        // An unknown code is answered 400 with valid false.
        call(HttpMethod.GET, "/api/promo-code/INCONNU-" + UUID.randomUUID() + "/remise", null)
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.valid").value(false));
        String expired = "VIEUX-" + UUID.randomUUID();
        // The expiry lies one day in the past, so the code exists but is refused with its own
        // message.
        promo(expired, 10, true, OffsetDateTime.now().minusDays(1));
        call(HttpMethod.GET, "/api/promo-code/" + expired + "/remise", null)
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.message").value("Code promo expiré"));
    }

    @Test
    void subscriptionEndpointsAnswerForTheAccountMade() throws Exception {
        String phone = newPhone();
        String key = register(SubscriptionMode.FREE, phone, "sub-" + UUID.randomUUID() + "@example.com", null, null)
                .get("licenceKey").asText();
        JsonNode account = ok(HttpMethod.POST, "/api/register/validate-licence-and-create-account", credentials(key, phone, "motdepasse1"));
        String id = account.get("abonnement").get("id").asText();
        String apiObjetId = account.get("abonnement").get("apiObjetId").asText();
        String userId = account.get("userAccountList").get(0).get("id").asText();
        JsonNode structure = account.get("structureList").get(0);

        // The current subscription of the user made by validation is the one from the account
        // answer.
        assertThat(ok(HttpMethod.GET, "/api/abonnement/current?userId=" + userId, null).get("id").asText()).isEqualTo(id);
        assertThat(ok(HttpMethod.GET, "/api/abonnement/" + id, null).get("licenceKey").asText()).isEqualTo(key);
        // An id that no subscription has gives 404.
        call(HttpMethod.GET, "/api/abonnement/" + UUID.randomUUID(), null).andExpect(status().isNotFound());
        JsonNode completed = ok(HttpMethod.GET, "/api/abonnement/" + id + "/completed?structureId=" + structure.get("id").asText()
                + "&userId=" + userId, null);
        assertThat(completed.get("userAccountList").get(0).get("phone").asText()).isEqualTo(phone);

        // Stats copy only the counters sent.
        JsonNode stats = ok(HttpMethod.PUT, "/api/abonnement/stats", Map.of("id", id, "nbrFacture", 7));
        assertThat(stats.get("nbrFacture").asInt()).isEqualTo(7);
        // nbrUser was not sent, so it keeps the value 1 from the account made with one user.
        assertThat(stats.get("nbrUser").asInt()).isEqualTo(1);
        // Stats for an unknown subscription id give 404.
        call(HttpMethod.PUT, "/api/abonnement/stats", Map.of("id", UUID.randomUUID().toString(), "nbrFacture", 1))
                .andExpect(status().isNotFound());

        // Merge: the device's newer structure wins and the server's data comes back.
        ((ObjectNode) structure).put("name", "Renommée " + phone)
                .put("updateAt", OffsetDateTime.now().plusMinutes(1).toString());
        JsonNode merged = ok(HttpMethod.POST, "/api/abonnement/merge/all/" + apiObjetId,
                json.createObjectNode().set("structureList", json.createArrayNode().add(structure)));
        assertThat(merged.get("structureList").get(0).get("name").asText()).isEqualTo("Renommée " + phone);
        // An unknown apiObjetId gives 404.
        call(HttpMethod.POST, "/api/abonnement/merge/all/" + UUID.randomUUID(), "{}").andExpect(status().isNotFound());

        // Discovery turns the free subscription into a trial, once.
        JsonNode trial = ok(HttpMethod.POST, "/api/abonnement/" + id + "/activate-discovery", null);
        assertThat(trial.get("subscriptionMode").asText()).isEqualTo("TRIAL");
        // The trial ends 30 days from now, with 5 minutes allowed for the time the calls take.
        assertThat(OffsetDateTime.parse(trial.get("expireAt").asText()))
                .isCloseTo(OffsetDateTime.now().plusDays(30), within(5, ChronoUnit.MINUTES));
        // A second activation is answered 500, not with a 4xx status.
        call(HttpMethod.POST, "/api/abonnement/" + id + "/activate-discovery", null).andExpect(status().isInternalServerError());
    }

    @Test
    void abonnementInfosAreGivenInTheCountrysCurrency() throws Exception {
        JsonNode eur = ok(HttpMethod.GET, "/api/abonnement-infos?countryCode=FR", null);
        JsonNode xaf = ok(HttpMethod.GET, "/api/abonnement-infos?countryCode=CM", null);
        assertThat(eur.get("currencyCode").asText()).isEqualTo("EUR");
        assertThat(xaf.get("currencyCode").asText()).isEqualTo("XAF");
        // The XAF base cost must be the EUR base cost times 655.957, within 0.001.
        assertThat(xaf.get("baseCost").asDouble()).isCloseTo(eur.get("baseCost").asDouble() * 655.957,
                offset(0.001));
    }

    @Test
    void mainTestPrintsAKeyAndTheFieldsDecodedFromIt() {
        // System.out is swapped for a buffer so the lines MainTest.main prints can be parsed.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            MainTest.main(new String[0]);
        } finally {
            System.setOut(console);
        }
        String printed = out.toString(StandardCharsets.UTF_8);
        // \S+ takes the key up to the space before "pour".
        Matcher key = Pattern.compile("Clé générée : (\\S+) pour").matcher(printed);
        assertThat(key.find()).isTrue();
        // Five fields separated by " | ": id part, creation time, expiry, mode and validity flag.
        Matcher decoded = Pattern.compile("Décodage : (\\S+) \\| (\\S+) \\| (\\S+) \\| (\\S+) \\| valide=(\\S+)").matcher(printed);
        assertThat(decoded.find()).isTrue();
        assertThat(decoded.group(1)).isEqualTo("60E141B2");
        OffsetDateTime created = OffsetDateTime.parse(decoded.group(2));
        // The creation time is the moment MainTest ran, so one minute is allowed.
        assertThat(created).isCloseTo(OffsetDateTime.now(), within(1, ChronoUnit.MINUTES));
        // Start and end come from two clock readings, so the end may fall one second later.
        assertThat(OffsetDateTime.parse(decoded.group(3))).isBetween(created.plusDays(7), created.plusDays(7).plusSeconds(1));
        assertThat(decoded.group(4)).isEqualTo("DIRECT_PAYMENT");
        assertThat(decoded.group(5)).isEqualTo("true");
        // Decoding the printed key gives the same id part as the printed decoding, which ties the
        // key line to the decoded line.
        assertThat(new ShortLicenceService().decodeLicenceKey(key.group(1)).getAbonnementIdPart()).isEqualTo("60E141B2");
    }
}
