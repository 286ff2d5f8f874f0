package com.pelralio.suite.store.messaging.config;

import lombok.Data;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

/**
 * Configuration WhatsApp Business API.
 * Les valeurs sont injectées depuis les propriétés de préfixe messaging.whatsapp.
 */
@Data
@Configuration
public class WhatsAppConfig {

    /**
     * Each property has no default, so startup fails if any of them is missing.
     */
    @Value("${messaging.whatsapp.phone-account-id}")
    private String phoneAccountId;

    @Value("${messaging.whatsapp.account-id}")
    private String accountId;

    @Value("${messaging.whatsapp.token}")
    private String authToken;

    @Value("${messaging.whatsapp.webhook-secret}")
    private String webhookSecret;

    /** The only one with a default: Meta's Graph API. */
    @Value("${messaging.whatsapp.base-url:https://graph.facebook.com/v18.0}")
    private String baseUrl;
}
