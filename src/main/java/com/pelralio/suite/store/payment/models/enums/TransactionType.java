package com.pelralio.suite.store.payment.models.enums;

/** Direction of a payment gateway transaction; CASH_IN is money paid in by the customer. */
public enum TransactionType {
    /**
     * This is the only direction; no payout value exists.
     */
    CASH_IN
}
