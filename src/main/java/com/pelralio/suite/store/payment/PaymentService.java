/*
 * Calls a remote payment API over HTTP through the shared RestTemplate: getPaymentLink posts a
 * link request and checkDepositStatus reads the status of a deposit. Both requests use the same
 * JSON headers, which buildHeaders fills from four injected properties, so each property must be
 * defined for the bean to start. The two methods handle failures differently: link creation turns
 * every exception into a null result, while deposit lookups let exceptions reach the caller.
 */
package com.pelralio.suite.store.payment;

import com.pelralio.suite.store.payment.models.PawaPayDepositStatusResponse;
import com.pelralio.suite.store.payment.models.PaymentLinkRequest;
import com.pelralio.suite.store.payment.models.PaymentLinkResult;

import java.util.Collections;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

@Service
@RequiredArgsConstructor
@Slf4j
public class PaymentService {

    @Autowired
    private final RestTemplate restTemplate;

    public static final String API_KEY_HEADER = "X-API-Key";

    public static final String APPLICATION_ID_HEADER = "Application-Id";
    public static final String SECRET_KEY_HEADER = "X-Secret-Key";
    /**
     * The secret key is sent under both this name and SECRET_KEY_HEADER, with the same value.
     */
    public static final String SECRET_KEY_HEADER_ALT = "Secret-Key";

    @Value("${suiite.pay.api.key}")
    private String apiKey;

    @Value("${suiite.pay.api.secret.key}")
    private String secretKey;

    @Value("${suiite.pay.api.application.id}")
    private String applicationId;

    @Value("${suiite.pay.api.base.url}")
    private String suiitePayBaseUrl;

    /**
     * Crée un lien de paiement via l'API SuiitePay.
     */
    public PaymentLinkResult getPaymentLink(PaymentLinkRequest request) {
        final String url = suiitePayBaseUrl + "/api/transactions/payment-link";

        HttpEntity<PaymentLinkRequest> entity = new HttpEntity<>(request, buildHeaders());

        try {
            System.out.println(url);
            // The body is deserialized into PaymentLinkResult; an empty body also yields null.
            ResponseEntity<PaymentLinkResult> response = restTemplate.exchange(
                    url, HttpMethod.POST, entity, PaymentLinkResult.class
            );
            log.info("✅ Réponse de SuiitePay: {}", response.getBody());
            return response.getBody();
        } catch (HttpClientErrorException e) {
            log.error("❌ Erreur SuiitePay: {}", e.getResponseBodyAsString());
            return null;
        } catch (Exception e) {
            log.error("⚠️ Erreur interne: {}", e.getMessage());
            return null;
        }
    }
    public PawaPayDepositStatusResponse checkDepositStatus(String depositId) {
        // depositId is passed as a URI variable so it gets encoded as a query parameter value
        final String url = suiitePayBaseUrl + "/api/deposits/?depositId={depositId}";
        System.out.println(url);

        HttpEntity<Void> entity = new HttpEntity<>(buildHeaders());
        // There is no try/catch here, so HTTP errors and I/O failures propagate to the caller as
        // RestClientException subclasses.
        ResponseEntity<PawaPayDepositStatusResponse> response = restTemplate.exchange(
                url, HttpMethod.GET, entity, PawaPayDepositStatusResponse.class, depositId
        );
        System.out.println(response.getBody());

        return response.getBody();
    }


    /**
     * Construit les en-têtes HTTP nécessaires à l’authentification SuiitePay.
     */
    private HttpHeaders buildHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.set(API_KEY_HEADER, apiKey);
        headers.set(SECRET_KEY_HEADER, secretKey);
        headers.set(SECRET_KEY_HEADER_ALT, secretKey);
        headers.set(APPLICATION_ID_HEADER, applicationId);
        // The JSON content type is set even on the body-less GET.
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        return headers;
    }
}
