/*
 * Supplies the confirmation template name and a body of six named text parameters filled from the
 * builder fields. It adds no header or buttons. The interface's toRequest default wraps this
 * model, the name and the "fr" language into a send request for one phone number.
 */
package com.pelralio.suite.store.messaging.templates.whatsapp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/** Confirmation sent to a customer when a task (appointment) starts. */
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WhatsAppConfirmMessageTemplate implements WhatsAppMessageTemplate {

    private static final String TEMPLATE_NAME = "confirmation_rendez_vous";

    private String costumerName;

    private String date;

    private String hour;

    private String structureName;

    private String structureAdresse;

    private String tacheLabel;

    @Override
    public String getTemplateName() {
        return TEMPLATE_NAME;
    }

    @Override
    public WhatsAppTemplateModel getTemplate() {
        // Each parameter name maps to one field, for example costumerName feeds customer_name and
        // structureAdresse feeds structure_address. Null fields are passed through unchecked.
        return WhatsAppTemplateModel.of(
                WhatsAppTemplateModel.body(
                        WhatsAppTemplateModel.text("customer_name", costumerName),
                        WhatsAppTemplateModel.text("date", date),
                        WhatsAppTemplateModel.text("hour", hour),
                        WhatsAppTemplateModel.text("structure_name", structureName),
                        WhatsAppTemplateModel.text("structure_address", structureAdresse),
                        WhatsAppTemplateModel.text("task_label", tacheLabel)
                ));
    }
}
