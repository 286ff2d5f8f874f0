/*
 * Fills the thank-you template with three named body parameters: customer name, structure name and
 * structure address. It follows the same shape as the absence message and differs only in template
 * name and parameter set.
 */
package com.pelralio.suite.store.messaging.templates.whatsapp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/** Thank-you message sent to a customer once a task is finished. */
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WhatsappThankMessageTemplate implements WhatsAppMessageTemplate {

    /**
     * Static, so neither the builder nor the constructors can override it.
     */
    private static final String TEMPLATE_NAME = "remerciement_client";

    private String customerName;

    private String structureName;

    private String structureAddress;

    @Override
    public String getTemplateName() {
        return TEMPLATE_NAME;
    }

    @Override
    public WhatsAppTemplateModel getTemplate() {
        // Any field left null by the builder is passed through as a null parameter value.
        return WhatsAppTemplateModel.of(
                WhatsAppTemplateModel.body(
                        WhatsAppTemplateModel.text("customer_name", customerName),
                        WhatsAppTemplateModel.text("structure_name", structureName),
                        WhatsAppTemplateModel.text("structure_address", structureAddress)
                ));
    }
}
