package com.pelralio.suite.store.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A type filter: its id names the enum it filters on (e.g. "FactureStatus"), its options the values. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TypeFilterOptionDTO {

    /**
     * The simple name of the enum, such as "FactureStatus", which tells how the option ids are
     * read.
     */
    private String id;

    private List<FilterOptionDTO> options;
}
