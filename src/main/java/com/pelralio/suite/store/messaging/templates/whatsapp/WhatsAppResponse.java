/*
 * Binds the JSON answer of a send call with Jackson. The snake_case field names give getters such
 * as getMessaging_product, whose property names match the JSON keys. Unknown keys are ignored at
 * every level.
 */
package com.pelralio.suite.store.messaging.templates.whatsapp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Answer of the WhatsApp Cloud API to a sent message. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class WhatsAppResponse {

    private String messaging_product;

    private List<Contact> contacts;

    private List<Message> messages;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Contact {
        private String input;
        /**
         * Each contact pairs the number as it was sent (input) with the WhatsApp id the API
         * resolved for it.
         */
        private String wa_id;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Message {
        /**
         * Each entry holds the id the API gave to an accepted message.
         */
        private String id;
    }
}
