/*
 * Builds the reset code template: one body text parameter and one copy-code button, both read from
 * the single code field.
 */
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
public class WhatsAppResetCodeMessageTemplate implements WhatsAppMessageTemplate {

    private static final String TEMPLATE_NAME = "code_reinitialisation";

    private String code;

    @Override
    public String getTemplateName() {
        return TEMPLATE_NAME;
    }

    @Override
    public WhatsAppTemplateModel getTemplate() {
        // Both components read code at call time, so the text and the button value stay equal
        // whatever code is set.
        return WhatsAppTemplateModel.of(
                WhatsAppTemplateModel.body(
                        WhatsAppTemplateModel.text("code", code)
                ),
                WhatsAppTemplateModel.buttons(
                        WhatsAppTemplateModel.button(HeaderFormat.COPY_CODE, code)
                ));
    }
}
