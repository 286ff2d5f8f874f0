package com.pelralio.suite.store.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Mise à niveau d'un abonnement existant : nouvelle offre décrite comme à l'inscription (étape 2). */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UpgradeSubscriptionRequest {

    private String abonnementId;

    /**
     * Same shape as registration step 2, including its FALSE defaults for formation and SuiteCare.
     */
    private RegisterPayloadRequest.Step2Data step2Data;
}
