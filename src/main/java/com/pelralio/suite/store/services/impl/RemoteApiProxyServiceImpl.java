/*
 * Forwards POST, PUT and GET calls to a remote API whose base URL comes from remote.api.base-url,
 * and returns either the remote response or an error ResponseEntity built locally. Every forward
 * method first calls isEnabled, which requires a non-blank base URL and an active "local" profile,
 * and throws IllegalStateException otherwise. URLs are baseUrl followed by the given path; GET
 * variants can also add encoded query parameters. Failures are mapped the same way in each method:
 * a 4xx passes through with the remote status and body, a connection failure becomes 503 and
 * anything else becomes 500, both with a single "message" entry, so callers cannot rely on the
 * body's type.
 */
package com.pelralio.suite.store.services.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.services.RemoteApiProxyService;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Implémentation concrète du proxy vers l'API réelle (POST, PUT, GET).
 * À activer uniquement sur le profil "local".
 */
@Slf4j
@Service
public class RemoteApiProxyServiceImpl implements RemoteApiProxyService {

    /**
     * This client is shared by all calls, and its error handling decides which exceptions reach
     * the catch blocks.
     */
    private final RestTemplate restTemplate;
    private final Environment environment;
    /**
     * A private mapper with default settings, used only to parse remote error bodies.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final String baseUrl;

    @Autowired
    public RemoteApiProxyServiceImpl(
            RestTemplate restTemplate,
            Environment environment,
            @Value("${remote.api.base-url:}") String baseUrl) {
        this.restTemplate = restTemplate;
        this.environment = environment;
        // The property defaults to empty, which keeps the proxy disabled; trimming stops
        // surrounding whitespace from ending up inside every URL.
        this.baseUrl = baseUrl != null ? baseUrl.trim() : "";
    }

    /**
     * Evaluated on every call, so it reads the environment's active profiles each time; the match
     * on "local" ignores case.
     */
    @Override
    public boolean isEnabled() {
        if (!StringUtils.hasText(baseUrl)) {
            return false;
        }
        return Arrays.asList(environment.getActiveProfiles()).stream()
                .anyMatch(p -> "local".equalsIgnoreCase(p));
    }

    @Override
    public <T> ResponseEntity<?> forwardPost(String path, Object body, Class<T> responseType) {
        if (!isEnabled()) {
            throw new IllegalStateException("RemoteApiProxyService n'est pas activé (profil local requis)");
        }
        // The path is appended verbatim, so it needs its own leading slash unless baseUrl already
        // ends with one.
        String url = baseUrl + path;
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));

        HttpEntity<Object> entity = new HttpEntity<>(body, headers);
        try {
            ResponseEntity<T> response = restTemplate.exchange(
                    url, HttpMethod.POST, entity, responseType);
            return response;
        } catch (HttpClientErrorException e) {
            return buildErrorResponse(e);
        } catch (ResourceAccessException e) {
            log.warn("Erreur de connexion à l'API distante {}: {}", url, e.getMessage());
            // Connection failures and timeouts are reported as 503, with the exception message in
            // a single-entry map.
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                    .body(Map.of("message", "Service API distant indisponible: " + e.getMessage()));
        } catch (Exception e) {
            log.error("Erreur lors de l'appel POST {}: {}", url, e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Map.of("message", "Erreur API distante: " + e.getMessage()));
        }
    }

    @Override
    public <T> ResponseEntity<?> forwardPut(String path, Object body, Class<T> responseType) {
        if (!isEnabled()) {
            throw new IllegalStateException("RemoteApiProxyService n'est pas activé (profil local requis)");
        }
        String url = baseUrl + path;
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));

        HttpEntity<Object> entity = new HttpEntity<>(body, headers);
        try {
            ResponseEntity<T> response = restTemplate.exchange(
                    url, HttpMethod.PUT, entity, responseType);
            return response;
        } catch (HttpClientErrorException e) {
            return buildErrorResponse(e);
        } catch (ResourceAccessException e) {
            log.warn("Erreur de connexion à l'API distante {}: {}", url, e.getMessage());
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                    .body(Map.of("message", "Service API distant indisponible: " + e.getMessage()));
        } catch (Exception e) {
            log.error("Erreur lors de l'appel PUT {}: {}", url, e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Map.of("message", "Erreur API distante: " + e.getMessage()));
        }
    }

    /**
     * Wraps the class in a ParameterizedTypeReference so Class-based and generic callers share the
     * query-parameter implementation.
     */
    @Override
    public <T> ResponseEntity<?> forwardGet(String path, Class<T> responseType, Map<String, String> queryParams) {
        return forwardGet(path, ParameterizedTypeReference.forType(responseType), queryParams);
    }

    /**
     * Path-only GET: delegates to the two-argument forwardGet, which adds no query string.
     */
    @Override
    public <T> ResponseEntity<?> forwardJustGet(String path, Class<T> responseType) {
        return forwardGet(path, ParameterizedTypeReference.forType(responseType));
    }



    @Override
    public <T> ResponseEntity<?> forwardGet(String path, ParameterizedTypeReference<T> typeRef, Map<String, String> queryParams) {
        if (!isEnabled()) {
            throw new IllegalStateException("RemoteApiProxyService n'est pas activé (profil local requis)");
        }
        UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(baseUrl + path);
        Map<String, Object> uriVariables = new HashMap<>();
        // Query parameters are optional; a null or empty map leaves the URL as baseUrl plus path.
        if (queryParams != null && !queryParams.isEmpty()) {
            queryParams.forEach((key, value) -> {
                // A null value has nothing to expand, so it is added directly with no placeholder.
                if (value == null) {
                    builder.queryParam(key, value);
                    return;
                }
                // Placeholder names come from the map's current size, so each non-null value gets
                // a unique one. For example, q "a&b" and page "2" become q={qp0}&page={qp1}, with
                // qp0 bound to a&b and qp1 to 2, in the caller's map order.
                String var = "qp" + uriVariables.size();
                builder.queryParam(key, "{" + var + "}");
                uriVariables.put(var, value);
            });
        }
        // Values are expanded as variables and encoded strictly, so reserved characters in
        // values such as "&" are percent-encoded; the URI is passed as is to the rest client.
        URI uri = builder.encode().buildAndExpand(uriVariables).toUri();
        String url = uri.toString();
        log.debug("forwardGet {}", url);

        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        HttpEntity<Void> entity = new HttpEntity<>(headers);
        try {
            ResponseEntity<T> response = restTemplate.exchange(
                    uri, HttpMethod.GET, entity, typeRef);
            return response;
        } catch (HttpClientErrorException e) {
            return buildErrorResponse(e);
        } catch (ResourceAccessException e) {
            log.warn("Erreur de connexion à l'API distante {}: {}", url, e.getMessage());
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                    .body(Map.of("message", "Service API distant indisponible: " + e.getMessage()));
        } catch (Exception e) {
            log.error("Erreur lors de l'appel GET {}: {}", url, e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Map.of("message", "Erreur API distante: " + e.getMessage()));
        }
    }

    /**
     * Builds the URL from baseUrl plus path with no query parameters and passes it to exchange as
     * a String; the same string is logged at debug level.
     */
    @Override
    public <T> ResponseEntity<?> forwardGet(String path, ParameterizedTypeReference<T> typeRef) {
        if (!isEnabled()) {
            throw new IllegalStateException("RemoteApiProxyService n'est pas activé (profil local requis)");
        }
        UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(baseUrl + path);

        String url = builder.toUriString();
        log.debug("forwardGet {}", url);

        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        HttpEntity<Void> entity = new HttpEntity<>(headers);
        try {
            ResponseEntity<T> response = restTemplate.exchange(
                    url, HttpMethod.GET, entity, typeRef);
            return response;
        } catch (HttpClientErrorException e) {
            return buildErrorResponse(e);
        } catch (ResourceAccessException e) {
            log.warn("Erreur de connexion à l'API distante {}: {}", url, e.getMessage());
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                    .body(Map.of("message", "Service API distant indisponible: " + e.getMessage()));
        } catch (Exception e) {
            log.error("Erreur lors de l'appel GET {}: {}", url, e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Map.of("message", "Erreur API distante: " + e.getMessage()));
        }
    }

    /**
     * Construit une réponse d'erreur à partir d'une HttpClientErrorException (4xx).
     * Transmet le corps de l'API distante (parsé en JSON si possible) au frontend.
     */
    private ResponseEntity<?> buildErrorResponse(HttpClientErrorException e) {
        // The remote status code is carried over unchanged.
        HttpStatus status = HttpStatus.valueOf(e.getStatusCode().value());
        String bodyStr = e.getResponseBodyAsString();
        Object body = bodyStr;
        // A non-blank body is parsed into generic Jackson values, so {"message":"x"} reaches the
        // frontend as a JSON object. Plain text such as Bad input, or a blank body, is returned as
        // the raw string.
        if (StringUtils.hasText(bodyStr)) {
            try {
                body = objectMapper.readValue(bodyStr, Object.class);
            } catch (Exception ignored) {
                // Garder le corps brut si ce n'est pas du JSON
            }
        }
        return ResponseEntity.status(status).body(body);
    }
}
