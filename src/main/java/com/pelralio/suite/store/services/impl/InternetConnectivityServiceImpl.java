/*
 * Tells whether an outbound HTTP GET to a configured URL succeeds, which serves as an internet
 * reachability probe. The constructor builds a dedicated RestTemplate on Apache HttpClient with
 * the configured timeout. Each call to isInternetReachable then issues one request and turns the
 * outcome into a boolean.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.services.InternetConnectivityService;

import java.time.Duration;

import lombok.extern.slf4j.Slf4j;

import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Indique si une requête HTTP sortante peut atteindre l'extérieur (souvent HTTP 204).
 * Une URL par défaut est utilisée si la propriété est absente.
 */
@Slf4j
@Service
public class InternetConnectivityServiceImpl implements InternetConnectivityService {

    private final RestTemplate restTemplate;
    private final String checkUrl;

    public InternetConnectivityServiceImpl(
            @Value("${app.outbox.connectivity-check-url:https://connectivitycheck.gstatic.com/generate_204}")
            String checkUrl,
            @Value("${app.outbox.connectivity-check-timeout-ms:4000}") int timeoutMs) {
        // A null or blank URL becomes empty, and then every check returns false without making a
        // network call.
        this.checkUrl = checkUrl == null ? "" : checkUrl.trim();
        HttpComponentsClientHttpRequestFactory factory =
                new HttpComponentsClientHttpRequestFactory(HttpClients.createDefault());
        // The same value limits both connecting and reading, so the default of 4000 gives each
        // phase its own 4-second limit.
        factory.setConnectTimeout(Duration.ofMillis(timeoutMs));
        factory.setReadTimeout(Duration.ofMillis(timeoutMs));
        this.restTemplate = new RestTemplate(factory);
    }

    @Override
    public boolean isInternetReachable() {
        if (checkUrl.isEmpty()) {
            return false;
        }
        try {
            ResponseEntity<Void> r =
                    restTemplate.exchange(checkUrl, HttpMethod.GET, null, Void.class);
            boolean ok = r.getStatusCode().is2xxSuccessful();
            log.trace("Outbox connectivité: GET {} → {}", checkUrl, r.getStatusCode());
            return ok;
        } catch (Exception e) {
            log.trace("Outbox connectivité indisponible: {}", e.getMessage());
            return false;
        }
    }
}
