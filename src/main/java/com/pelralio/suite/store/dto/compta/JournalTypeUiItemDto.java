package com.pelralio.suite.store.dto.compta;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Catégorie de journal proposée dans un select de l'UI. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class JournalTypeUiItemDto {

    /**
     * The value the select submits. label is what users see.
     */
    private String value;

    private String label;
}
