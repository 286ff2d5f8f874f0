package com.pelralio.suite.store.messaging.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One email to send: recipient, subject, body (HTML when isHtml) and an optional attachment. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EmailRequest {

    private String to;

    private String subject;

    private String body;

    /**
     * Primitive boolean, so an unset flag sends plain text. Lombok names its getter isHtml().
     */
    private boolean isHtml;

    private byte[] attachment;

    private String attachmentName;

    private String attachmentContentType;
}
