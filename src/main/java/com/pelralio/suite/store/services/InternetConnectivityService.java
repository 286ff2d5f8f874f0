package com.pelralio.suite.store.services;

/**
 * Indique si la machine peut joindre l'extérieur (adresse app.outbox.connectivity-check-url).
 */
public interface InternetConnectivityService {

    boolean isInternetReachable();
}
