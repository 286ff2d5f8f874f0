/*
 * Fills the absence template with seven named body parameters taken from its fields.
 * getTemplateName and getTemplate together supply everything a WhatsAppTemplateRequest needs
 * except the recipient and the language. Because Lombok's builder is used, any field left unset
 * goes into the template as a null value rather than failing.
 */
package com.pelralio.suite.store.messaging.templates.whatsapp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/** Message sent to a customer who missed a task (appointment), with the reason recorded. */
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WhatsappDesertMessageTemplate implements WhatsAppMessageTemplate {

    /**
     * Static, so Lombok's builder and all-args constructor skip it and no caller can change the
     * name.
     */
    private static final String TEMPLATE_NAME = "absence_rendez_vous";

    private String customerName;

    private String date;

    private String hour;

    private String structureName;

    private String structureAddress;

    private String tacheLabel;

    private String desertReason;

    @Override
    public String getTemplateName() {
        return TEMPLATE_NAME;
    }

    @Override
    public WhatsAppTemplateModel getTemplate() {
        // Parameter keys are literals, independent of field names: tacheLabel is sent as
        // task_label. Changing a key changes what the template receives, while renaming a field
        // does not.
        return WhatsAppTemplateModel.of(
                WhatsAppTemplateModel.body(
                        WhatsAppTemplateModel.text("customer_name", customerName),
                        WhatsAppTemplateModel.text("date", date),
                        WhatsAppTemplateModel.text("hour", hour),
                        WhatsAppTemplateModel.text("structure_name", structureName),
                        WhatsAppTemplateModel.text("structure_address", structureAddress),
                        WhatsAppTemplateModel.text("task_label", tacheLabel),
                        WhatsAppTemplateModel.text("desert_reason", desertReason)
                ));
    }
}
