package com.pelralio.suite.store.messaging.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Outcome of one message sent on a channel (WhatsApp, email): success flag, recipient, provider message id or error text. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MessagingResponse {

    private boolean success;

    private String channel;

    private String recipient;

    private String messageId;

    private String message;

    /**
     * On success, message holds a fixed confirmation text and messageId holds the provider's id.
     */
    public static MessagingResponse success(String channel, String recipient, String messageId) {
        return new MessagingResponse(true, channel, recipient, messageId, "Message envoyé");
    }

    /**
     * An error never carries a messageId. message holds the reason, and the recipient may be null.
     */
    public static MessagingResponse error(String channel, String recipient, String message) {
        return new MessagingResponse(false, channel, recipient, null, message);
    }
}
