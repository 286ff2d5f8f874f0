package com.pelralio.suite.store.dto;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Financial summary email ready to send, stored as JSON in a sync_message_outbox row (pdf in base64). */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OutboxFinancialEmailPayload {

    private String structureId;

    private String rapportVenteId;

    private List<String> recipients;

    private String subject;

    private String htmlBody;

    private String attachmentName;

    /**
     * Jackson writes byte[] as a base64 string, which is how the PDF fits into the JSON row.
     */
    private byte[] pdf;

    private OffsetDateTime startDate;

    private OffsetDateTime endDate;
}
