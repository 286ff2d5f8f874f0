package com.pelralio.suite.store.models.enums;

/**
 * Kind of client: a private person or a company.
 */
public enum ClientType {
    /**
     * Only two kinds exist, so every client is one or the other.
     */
    PARTICULIER,
    ENTREPRISE
}
