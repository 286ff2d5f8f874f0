/*
 * Builds the licence key template from three builder fields: a body with first name, company name
 * and key, followed by a buttons component.
 */
package com.pelralio.suite.store.messaging.templates.whatsapp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/** Licence key sent to a new customer; the key is also on a copy-code button. */
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WhatsAppLicenceKeyMessageTemplate implements WhatsAppMessageTemplate {

    private static final String TEMPLATE_NAME = "cle_licence";

    private String firstName;

    private String companyName;

    private String licenceKey;

    @Override
    public String getTemplateName() {
        return TEMPLATE_NAME;
    }

    @Override
    public WhatsAppTemplateModel getTemplate() {
        // The same licenceKey value goes into the licence_key body parameter and into the
        // COPY_CODE button, so the text and the button always match.
        return WhatsAppTemplateModel.of(
                WhatsAppTemplateModel.body(
                        WhatsAppTemplateModel.text("first_name", firstName),
                        WhatsAppTemplateModel.text("company_name", companyName),
                        WhatsAppTemplateModel.text("licence_key", licenceKey)
                ),
                WhatsAppTemplateModel.buttons(
                        WhatsAppTemplateModel.button(HeaderFormat.COPY_CODE, licenceKey)
                ));
    }
}
