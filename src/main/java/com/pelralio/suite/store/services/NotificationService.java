package com.pelralio.suite.store.services;

import com.pelralio.suite.store.messaging.dto.MessagingResponse;
import com.pelralio.suite.store.models.enums.SubscriptionMode;

import java.time.OffsetDateTime;

/** Messages sent to customers about their licence and account, by email and by WhatsApp. */
public interface NotificationService {

    /** Licence key by WhatsApp. */
    MessagingResponse sendLicenceKeyWhatsApp(String phone, String firstName, String licenceKey, String companyName);

    /** Password reset code by WhatsApp. */
    MessagingResponse sendResetCodeWhatsApp(String phone, String code);

    /** Welcome email carrying the licence key and the subscription period. */
    MessagingResponse sendWelcomeEmail(String email, String firstName, String lastName, String licenceKey,
                                       String companyName, OffsetDateTime expireAt, OffsetDateTime createAt,
                                       SubscriptionMode subscriptionMode);

    /**
     * Licence email (with the payment details) and licence WhatsApp message; a channel without an
     * address is skipped and a failed send is logged, never thrown.
     */
    void sendCompleteNotification(String email, String phone, String firstName, String lastName, String licenceKey,
                                  String companyName, String transactionReference, Double amount, String currency,
                                  OffsetDateTime expireAt, OffsetDateTime createAt, SubscriptionMode subscriptionMode);
}
