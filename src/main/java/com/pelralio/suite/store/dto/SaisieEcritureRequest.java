/*
 * Request body for a multi-line accounting entry, checked by Bean Validation before use, with
 * Lombok generating accessors and both constructors.
 */
package com.pelralio.suite.store.dto;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Payload d'une saisie comptable multi-lignes.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SaisieEcritureRequest {

    /**
     * Rejects null, empty and whitespace-only values.
     */
    @NotBlank(message = "Exercice requis")
    private String exerciceId;

    @NotNull(message = "Date d'opération requise")
    private OffsetDateTime dateOperation;

    /**
     * Carries no constraint, so it may be null or blank.
     */
    private String reference;

    /** N° de dossier. */
    private String numeroDossier;

    @NotEmpty(message = "Au moins une ligne requise")
    @Valid
    private List<SaisieEcritureLigneDto> lignes;
}
