/*
 * Builds the nested value tree of a WhatsApp template message. A model holds one TemplateData
 * whose components are the top-level sections, BODY or BUTTONS, and each section's own components
 * list holds the leaf parameters. The static factories are meant to be nested, as in
 * of(body(text(...))), so a whole template is written as one expression. Sections carry a type and
 * children but no value; leaves carry a format and value but no type.
 */
package com.pelralio.suite.store.messaging.templates.whatsapp;

import java.util.Arrays;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Template definition with its values: components (header, body, buttons) whose children carry the parameters. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WhatsAppTemplateModel {

    /**
     * Built through of, this list always holds exactly one TemplateData.
     */
    private List<TemplateData> data;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class TemplateData {
        private List<Component> components;
    }

    /**
     * One class serves as both section and leaf; the recursive components field allows any depth,
     * but the factories here build only two levels.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Component {
        private TemplateComponentType type;
        private HeaderFormat format;
        /**
         * Only text sets this; button leaves leave it null.
         */
        private String parameterName;
        private String value;
        private List<Component> components;
    }

    /** A template holding the given components; its name and language travel in WhatsAppTemplateRequest. */
    public static WhatsAppTemplateModel of(Component... components) {
        // List.of makes the outer list immutable, so adding to getData() throws
        // UnsupportedOperationException and a new list must be set instead.
        return new WhatsAppTemplateModel(List.of(new TemplateData(Arrays.asList(components))));
    }

    public static Component body(Component... parameters) {
        return Component.builder().type(TemplateComponentType.BODY).components(Arrays.asList(parameters)).build();
    }

    public static Component buttons(Component... buttons) {
        return Component.builder().type(TemplateComponentType.BUTTONS).components(Arrays.asList(buttons)).build();
    }

    /** A named text parameter. */
    public static Component text(String parameterName, String value) {
        return Component.builder().format(HeaderFormat.TEXT).parameterName(parameterName).value(value).build();
    }

    /**
     * Unlike text, leaves parameterName null and lets the caller pick the format.
     */
    public static Component button(HeaderFormat format, String value) {
        return Component.builder().format(format).value(value).build();
    }
}
