package com.pelralio.suite.store.messaging.templates.whatsapp;

/** A WhatsApp template message: its name at Meta and its values; all templates are in French. */
public interface WhatsAppMessageTemplate {

    String getTemplateName();

    /**
     * Override this only for a template approved in another language. The code must match its
     * registration.
     */
    default String getTemplateLanguageCode() {
        return "fr";
    }

    WhatsAppTemplateModel getTemplate();

    /** The request sending this template to the number to. */
    default WhatsAppTemplateRequest toRequest(String to) {
        return WhatsAppTemplateRequest.builder()
                .to(to)
                .templateName(getTemplateName())
                .languageCode(getTemplateLanguageCode())
                .whatsAppTemplate(getTemplate())
                .build();
    }
}
