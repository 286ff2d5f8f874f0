package com.pelralio.suite.store.dto.compta;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Ligne d'écriture présentée dans le Grand Livre.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class GrandLivreLigneDto {

    private String ecritureId;

    private OffsetDateTime dateOperation;

    private String reference;

    private String numeroPiece;

    private String libele;

    /** Nature du journal source. */
    private String typeJournal;

    /**
     * Primitive amounts default to 0.0 when not set, so a missing debit or credit reads as zero.
     */
    private double debit;

    private double credit;

    /** Solde cumulé progressif sur le compte. */
    private double soldeCumule;
}
