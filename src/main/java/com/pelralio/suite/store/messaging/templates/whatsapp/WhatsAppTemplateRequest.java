package com.pelralio.suite.store.messaging.templates.whatsapp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One template message to send: recipient number, template name and language, and the filled template. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WhatsAppTemplateRequest {

    /**
     * Recipient phone number.
     */
    private String to;

    private String templateName;

    private String languageCode;

    /**
     * Holds only the filled components. The template name and language travel in the fields above.
     */
    private WhatsAppTemplateModel whatsAppTemplate;
}
