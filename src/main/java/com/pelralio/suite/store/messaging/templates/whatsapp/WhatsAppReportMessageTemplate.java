/*
 * Supplies the rescheduling template name and a body of six named text parameters filled from the
 * builder fields. No header or buttons are added, and the interface's toRequest default produces
 * the send request for a number.
 */
package com.pelralio.suite.store.messaging.templates.whatsapp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/** Message telling a customer that a task (appointment) is moved to a new date and hour. */
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WhatsAppReportMessageTemplate implements WhatsAppMessageTemplate {

    private static final String TEMPLATE_NAME = "report_rendez_vous";

    private String costumerName;

    private String newDate;

    private String newHour;

    private String structureName;

    private String structureAdresse;

    private String tacheLabel;

    @Override
    public String getTemplateName() {
        return TEMPLATE_NAME;
    }

    @Override
    public WhatsAppTemplateModel getTemplate() {
        // new_date and new_hour carry only the new slot; the previous date and hour are not part
        // of the message.
        return WhatsAppTemplateModel.of(
                WhatsAppTemplateModel.body(
                        WhatsAppTemplateModel.text("customer_name", costumerName),
                        WhatsAppTemplateModel.text("new_date", newDate),
                        WhatsAppTemplateModel.text("new_hour", newHour),
                        WhatsAppTemplateModel.text("structure_name", structureName),
                        WhatsAppTemplateModel.text("structure_address", structureAdresse),
                        WhatsAppTemplateModel.text("task_label", tacheLabel)
                ));
    }
}
