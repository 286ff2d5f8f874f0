package com.pelralio.suite.store.models.enums;

/**
 * Delivery state of an invoice.
 */
public enum DeliveryStatus {
    /**
     * Only two states exist, so a partial delivery cannot be recorded.
     */
    NON_LIVRE,
    LIVRE
}
