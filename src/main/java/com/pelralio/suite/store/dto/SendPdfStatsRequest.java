package com.pelralio.suite.store.dto;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A stats PDF made by the client, to mail to the report addresses of a structure (or of a sale report's structure). */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SendPdfStatsRequest {

    private String structureId;

    /**
     * Names a sale report whose structure gives the recipients.
     */
    private String rapportVenteId;

    /**
     * The PDF arrives as a base64 string in the JSON, decoded by Jackson into bytes.
     */
    private byte[] pdf;

    private String fileName;

    private OffsetDateTime startDate;

    private OffsetDateTime endDate;
}
