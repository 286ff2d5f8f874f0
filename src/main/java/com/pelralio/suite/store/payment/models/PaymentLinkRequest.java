/*
 * Lombok supplies getters, setters, a builder and both constructors; nothing is defaulted or
 * validated here, so any field left out of the builder stays null.
 */
package com.pelralio.suite.store.payment.models;

import com.pelralio.suite.store.payment.models.enums.TransactionType;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Body of the payment gateway's payment-link call: what is paid, how much and where. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PaymentLinkRequest {

    private String title;

    private String subTitle;

    private String orderId;

    private BigDecimal amount;

    private BigDecimal netAmount;

    private String currency;

    private BigDecimal fees;

    private BigDecimal taxPercentage;

    /**
     * CASH_IN is the only TransactionType constant.
     */
    private TransactionType type;

    private String countryCode;

    private String callingCode;
}
