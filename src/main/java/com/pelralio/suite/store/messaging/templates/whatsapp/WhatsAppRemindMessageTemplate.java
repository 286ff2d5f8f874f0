/*
 * Supplies the reminder template name and a body of five named text parameters filled from the
 * builder fields. The structure is the same as the confirmation template, and toRequest from the
 * interface turns it into a send request.
 */
package com.pelralio.suite.store.messaging.templates.whatsapp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/** Reminder sent to a customer the day before a task (appointment). */
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WhatsAppRemindMessageTemplate implements WhatsAppMessageTemplate {

    private static final String TEMPLATE_NAME = "rappel_rendez_vous";

    private String costumerName;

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
        // Unlike the confirmation template, no date parameter is sent, only the hour. The body has
        // no header and no buttons.
        return WhatsAppTemplateModel.of(
                WhatsAppTemplateModel.body(
                        WhatsAppTemplateModel.text("customer_name", costumerName),
                        WhatsAppTemplateModel.text("hour", hour),
                        WhatsAppTemplateModel.text("structure_name", structureName),
                        WhatsAppTemplateModel.text("structure_address", structureAdresse),
                        WhatsAppTemplateModel.text("task_label", tacheLabel)
                ));
    }
}
