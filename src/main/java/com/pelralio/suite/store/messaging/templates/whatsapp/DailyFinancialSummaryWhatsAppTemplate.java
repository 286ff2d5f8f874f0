package com.pelralio.suite.store.messaging.templates.whatsapp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/** Daily financial summary of a structure sent to its manager; the whole text is one body parameter. */
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DailyFinancialSummaryWhatsAppTemplate implements WhatsAppMessageTemplate {

    /**
     * This name must match the template registered at Meta, and so must the parameter name
     * summary_text.
     */
    private static final String TEMPLATE_NAME = "synthese_financiere_quotidienne";

    private String summaryText;

    @Override
    public String getTemplateName() {
        return TEMPLATE_NAME;
    }

    @Override
    public WhatsAppTemplateModel getTemplate() {
        // The whole summary is one named body parameter, so its layout depends entirely on
        // summaryText.
        return WhatsAppTemplateModel.of(
                WhatsAppTemplateModel.body(
                        WhatsAppTemplateModel.text("summary_text", summaryText)
                ));
    }
}
