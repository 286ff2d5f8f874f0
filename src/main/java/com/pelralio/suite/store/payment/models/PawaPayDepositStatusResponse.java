package com.pelralio.suite.store.payment.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Deposit status as the gateway relays it from pawaPay: whether the deposit is known, then its state. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PawaPayDepositStatusResponse {

    private GlobalStatus status;

    /**
     * Null when the JSON carries no data, e.g. next to NOT_FOUND, so check status first.
     */
    private DepositData data;

    public enum GlobalStatus {
        FOUND,
        NOT_FOUND
    }

    /**
     * ignoreUnknown covers fields only: a status string not listed here fails deserialization by
     * default.
     */
    public enum DepositStatus {
        ACCEPTED,
        PROCESSING,
        IN_RECONCILIATION,
        COMPLETED,
        FAILED
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DepositData {
        private String depositId;
        /**
         * Of these values, only COMPLETED and FAILED are end states.
         */
        private DepositStatus status;
    }
}
