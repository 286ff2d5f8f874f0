/*
 * Pairs a journal id with its category value and a display label, as a Lombok bean with a builder.
 */
package com.pelralio.suite.store.dto.compta;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Catégorie d'un journal comptable. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class JournalCategorieResponseDto {

    private String journalId;

    private String categorie;

    private String label;
}
