package com.pelralio.suite.store.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One option of a type filter (a FactureStatus, DeliveryStatus or PayementType name), ticked or not. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FilterOptionDTO {

    /**
     * Holds the enum constant's name as plain text. selected is boxed and may be null.
     */
    private String id;

    private Boolean selected;
}
