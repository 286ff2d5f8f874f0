package com.pelralio.suite.store.payment.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Answer of the payment gateway's payment-link call: the transaction (deposit) id and the page to pay on. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PaymentLinkResult {

    private String transactionId;

    /**
     * The customer pays on this page; it is null when the answer omits the field.
     */
    private String url;
}
