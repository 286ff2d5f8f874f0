/*
 * Declares a two-step upgrade: initiateUpgrade starts it from a request, and
 * confirmPaymentAndActivate, marked @Transactional, completes it for a payment id.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.UpgradeSubscriptionRequest;

import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;

public interface SubscriptionUpgradeService {

	ResponseEntity<?> initiateUpgrade(UpgradeSubscriptionRequest request);

	/**
	 * Confirme le paiement et active l'upgrade correspondant.
	 */
	@Transactional
	ResponseEntity<?> confirmPaymentAndActivate(String paymentId);

}
