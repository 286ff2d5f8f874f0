/*
 * Wraps a single error text in a one-field bean that can be made through the Lombok builder or
 * either constructor.
 */
package com.pelralio.suite.store.dto.compta;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Réponse d'erreur des journaux comptables. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ErrorResponseDto {

    private String error;
}
