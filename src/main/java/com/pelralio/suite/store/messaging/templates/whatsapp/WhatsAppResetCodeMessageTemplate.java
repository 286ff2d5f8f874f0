package com.pelralio.suite.store.messaging.templates.whatsapp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/** Password reset code sent to a user; the code is also on a copy-code button. */
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WhatsAppResetCodeMessageTemplate {

    private static final String TEMPLATE_NAME = "code_reinitialisation";

    private String code;

    public String getTemplateName() {
        return TEMPLATE_NAME;
    }

    public String getTemplateLanguageCode() {
        return "fr";
    }

    public WhatsAppTemplateModel getTemplate() {
        return WhatsAppTemplateModel.of(TEMPLATE_NAME, getTemplateLanguageCode(),
                WhatsAppTemplateModel.body(
                        WhatsAppTemplateModel.text("code", code)
                ),
                WhatsAppTemplateModel.buttons(
                        WhatsAppTemplateModel.button(HeaderFormat.COPY_CODE, code)
                ));
    }
}
