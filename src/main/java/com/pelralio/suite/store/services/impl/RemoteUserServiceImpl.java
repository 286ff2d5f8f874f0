/*
 * Registers a bean, only when the "local" profile is active, that logs a user in against a remote
 * API by POSTing a ConnexionRequest with phone, password and licence key to baseUrl plus
 * completedEndpoint. A 200 with a body returns the remote CompletedInitialDatas. Every other
 * outcome returns a ReponseError whose status mirrors the failure: 400 for missing input or a
 * disabled service, 401, 404 or the remote status for other client errors, 503 for connection
 * problems and 500 for anything else. Logs identify the user by phone number; the password is not
 * passed to any log call.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.dto.ConnexionRequest;
import com.pelralio.suite.store.models.CompletedInitialDatas;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.RemoteUserService;

import java.util.Collections;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

/**
 * Implémentation du service d'appel à l'API externe pour récupérer les informations d'un utilisateur
 */
@Slf4j
@Service
@Profile("local")
public class RemoteUserServiceImpl implements RemoteUserService {

    private final RestTemplate restTemplate;

    /**
     * Has no default, so the property must resolve when this bean is created.
     */
    @Value("${remote.api.base-url}")
    private String baseUrl;

    @Value("${remote.api.connexion.completed.endpoint:/api/connexion/completed}")
    private String completedEndpoint;

    @Value("${remote.api.timeout:5000}")
    private int timeout;

    /**
     * When false, calls are answered with the same 400 as for missing credentials, and no request
     * is sent.
     */
    @Value("${remote.api.enabled:true}")
    private boolean enabled;

    @Autowired
    public RemoteUserServiceImpl(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }



    @Override
    public ResponseEntity<?> getCompletedInitialDatasFromRemote(String phone, String password, String licenceKey) {
        // Phone and password must be non-blank; licenceKey is passed on unchecked and may be null.
        if (!enabled || phone == null || phone.trim().isEmpty() || password == null || password.trim().isEmpty()) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, "Phone et password sont requis"));
        }

        try {
            String url = baseUrl + completedEndpoint;

            // Créer la requête POST avec ConnexionRequest
            ConnexionRequest request = new ConnexionRequest();
            request.setPhone(phone);
            request.setPassword(password);
            request.setLicenceKey(licenceKey);

            HttpEntity<ConnexionRequest> entity = new HttpEntity<>(request, buildHeaders());

            ResponseEntity<CompletedInitialDatas> response = restTemplate.exchange(
                    url,
                    HttpMethod.POST,
                    entity,
                    CompletedInitialDatas.class
            );

            // Success needs exactly 200 and a non-null body. A 200 without a body, or any other
            // status that RestTemplate did not raise as an exception, is returned with that status
            // and a ReponseError.
            if (response.getStatusCode() == HttpStatus.OK && response.getBody() != null) {
                return ResponseEntity.ok(response.getBody());
            } else {
                return ResponseEntity.status(response.getStatusCode())
                        .body(new ReponseError(HttpStatus.valueOf(response.getStatusCode().value()), "Réponse vide de l'API externe"));
            }

        } catch (HttpClientErrorException.Unauthorized e) {
            // The Unauthorized and NotFound subclasses must be caught before
            // HttpClientErrorException, which Java would otherwise reject as unreachable. The
            // remote detail is logged, but the caller gets a fixed message.
            log.warn("⚠️ Erreur d'authentification lors de l'appel API externe pour {}: {}",
                    phone, e.getResponseBodyAsString());
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(new ReponseError(HttpStatus.UNAUTHORIZED, "Identifiants invalides"));
        } catch (HttpClientErrorException.NotFound e) {
            log.debug("ℹ️ Utilisateur non trouvé via API externe: {}", phone);
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, "Utilisateur non trouvé"));
        } catch (HttpClientErrorException e) {
            log.warn("⚠️ Erreur HTTP lors de l'appel API externe pour {}: {} - {}",
                    phone, e.getStatusCode(), e.getResponseBodyAsString());
            
            // Tenter de récupérer un ReponseError depuis le même endpoint distant (GET)
            try {
                // For other 4xx errors a GET to the same URL is tried for a ReponseError body. If
                // it returns one, that body is sent with the original status; any failure or null
                // result falls back to a ReponseError built from the exception message.
                ReponseError error = restTemplate.getForObject(
                        baseUrl + completedEndpoint, 
                        ReponseError.class);
                if (error != null) {
                    return ResponseEntity.status(e.getStatusCode()).body(error);
                }
            } catch (Exception ignored) {
                // Ignorer si l'appel échoue
            }
            
            return ResponseEntity.status(e.getStatusCode())
                    .body(new ReponseError(HttpStatus.valueOf(e.getStatusCode().value()), 
                            "Erreur lors de l'appel API externe: " + e.getMessage()));
        } catch (ResourceAccessException e) {
            log.warn("⚠️ Timeout ou erreur de connexion lors de l'appel API externe pour {}: {}",
                    phone, e.getMessage());
            // Connection failures and timeouts map to 503.
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                    .body(new ReponseError(HttpStatus.SERVICE_UNAVAILABLE, 
                            "Service API externe indisponible: " + e.getMessage()));
        } catch (Exception e) {
            log.error("❌ Erreur inattendue lors de l'appel API externe pour {}: {}",
                    phone, e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                            "Erreur lors de l'appel API externe: " + e.getMessage()));
        }
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Declares JSON for both the request body and the expected response.
     */
    private HttpHeaders buildHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        return headers;
    }
}
