/*
 * Turns a WhatsAppTemplateRequest into the nested map that forms the template section of a
 * WhatsApp message payload. extractBodyParameters reads only the first template data entry and
 * walks its components in order, emitting header, body and button entries. Free text passes
 * through sanitizeTemplateTextParameter. Button indexes come from one counter shared by all button
 * groups, so each button's position in the template decides its index.
 */
package com.pelralio.suite.store.messaging.templates.whatsapp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WhatsAppTemplateParser {

    /**
     * Collapses every run of whitespace, including tabs and newlines, to one space and trims the
     * ends, while null or empty gives an empty string. For example, a value with leading spaces,
     * two newlines between Hi and there, and a trailing space becomes "Hi there".
     */
    public static String sanitizeTemplateTextParameter(String value) {
        if (value == null || value.isEmpty()) return "";
        return value.replaceAll("\\s+", " ").trim();
    }

    public static Map<String, Object> extractBodyParameters(
            WhatsAppTemplateRequest request) {

        // Only the first data entry is read, and an empty data list makes getFirst throw
        // NoSuchElementException.
        WhatsAppTemplateModel.TemplateData templateData = request.getWhatsAppTemplate().getData().getFirst();
        List<Map<String, Object>> componentsResult = new ArrayList<>();

        Map<String, Object> templateMap = new HashMap<>();
        templateMap.put("name", request.getTemplateName());

        Map<String, Object> languageMap = new HashMap<>();
        languageMap.put("code", request.getLanguageCode());

        templateMap.put("language", languageMap);

        // Shared across every BUTTONS component, so two groups of two buttons each get indexes 0,
        // 1, 2 and 3.
        int buttonIndex = 0;

        for (WhatsAppTemplateModel.Component component : templateData.getComponents()) {
            // Components without a type are skipped. Types other than HEADER, BODY and BUTTONS
            // match no branch and add nothing.
            if (component.getType() == null) continue;

            if (component.getType() == TemplateComponentType.HEADER) {
                Map<String, Object> headerComponent = new HashMap<>();
                headerComponent.put("type", "header");

                List<Map<String, Object>> parameters = new ArrayList<>();

                for (WhatsAppTemplateModel.Component childComponent : component.getComponents()) {
                    // Only TEXT children become header parameters, and children of any other
                    // format are dropped. The header entry is still added even when its parameter
                    // list is empty.
                    if (childComponent.getFormat() == HeaderFormat.TEXT) {
                        // parameter_name is included only when set, which gives a named parameter;
                        // otherwise the parameter is positional. The two branches are needed
                        // because Map.of rejects null values.
                        if (childComponent.getParameterName() != null) {
                            parameters.add(Map.of(
                                    "type", "text",
                                    "parameter_name", childComponent.getParameterName(),
                                    "text", sanitizeTemplateTextParameter(childComponent.getValue())
                            ));
                        } else {
                            parameters.add(Map.of(
                                    "type", "text",
                                    "text", sanitizeTemplateTextParameter(childComponent.getValue())
                            ));
                        }
                    }
                }

                headerComponent.put("parameters", parameters);
                componentsResult.add(headerComponent);

            } else if (component.getType() == TemplateComponentType.BODY) {
                Map<String, Object> bodyComponent = new HashMap<>();
                bodyComponent.put("type", "body");

                List<Map<String, Object>> parameters = new ArrayList<>();

                for (WhatsAppTemplateModel.Component childComponent : component.getComponents()) {
                    // Body parameters follow the same rules as the header: TEXT children only,
                    // named or positional.
                    if (childComponent.getFormat() == HeaderFormat.TEXT) {
                        if (childComponent.getParameterName() != null) {
                            parameters.add(Map.of(
                                    "type", "text",
                                    "parameter_name", childComponent.getParameterName(),
                                    "text", sanitizeTemplateTextParameter(childComponent.getValue())
                            ));
                        } else {
                            parameters.add(Map.of(
                                    "type", "text",
                                    "text", sanitizeTemplateTextParameter(childComponent.getValue())
                            ));
                        }
                    }
                }

                bodyComponent.put("parameters", parameters);
                componentsResult.add(bodyComponent);

            } else if (component.getType() == TemplateComponentType.BUTTONS) {
                // Chaque bouton reçoit son index unique
                for (WhatsAppTemplateModel.Component childComponent : component.getComponents()) {
                    Map<String, Object> buttonComponent = new HashMap<>();
                    buttonComponent.put("type", "button");
                    // The index is sent as a string. It is used up even when the button's format
                    // matches none of the cases below, and then the entry carries only type and
                    // index.
                    buttonComponent.put("index", String.valueOf(buttonIndex));
                    buttonIndex++;

                    if (childComponent.getFormat() == HeaderFormat.COPY_CODE) {
                        buttonComponent.put("sub_type", "copy_code");

                        List<Map<String, Object>> parameters = new ArrayList<>();
                        // The coupon value is passed without sanitising, and Map.of throws
                        // NullPointerException if it is null.
                        parameters.add(Map.of(
                                "type", "coupon_code",
                                "coupon_code", childComponent.getValue()
                        ));
                        buttonComponent.put("parameters", parameters);

                    } else if (childComponent.getFormat() == HeaderFormat.URL) {
                        buttonComponent.put("sub_type", "url");

                        List<Map<String, Object>> parameters = new ArrayList<>();
                        parameters.add(Map.of(
                                "type", "text",
                                "text", sanitizeTemplateTextParameter(childComponent.getValue())
                        ));
                        buttonComponent.put("parameters", parameters);

                    } else if (childComponent.getFormat() == HeaderFormat.CALL) {
                        buttonComponent.put("sub_type", "call");

                        List<Map<String, Object>> parameters = new ArrayList<>();
                        parameters.add(Map.of(
                                "type", "text",
                                "text", sanitizeTemplateTextParameter(childComponent.getValue())
                        ));
                        buttonComponent.put("parameters", parameters);

                    } else if (childComponent.getFormat() == HeaderFormat.QUICK_REPLY) {
                        buttonComponent.put("sub_type", "quick_reply");

                        List<Map<String, Object>> parameters = new ArrayList<>();
                        // The payload is also passed without sanitising and must be non-null for
                        // Map.of.
                        parameters.add(Map.of(
                                "type", "payload",
                                "payload", childComponent.getValue()
                        ));
                        buttonComponent.put("parameters", parameters);
                    }

                    componentsResult.add(buttonComponent);
                }
            }
        }
        templateMap.put("components", componentsResult);

        return templateMap;
    }
}
