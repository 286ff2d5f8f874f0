package com.pelralio.suite.store.dto;

import jakarta.validation.constraints.NotBlank;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Ligne d'une saisie comptable multi-lignes : un débit ou un crédit sur un compte.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SaisieEcritureLigneDto {

    @NotBlank(message = "Compte requis")
    private String compteId;

    /**
     * Optional third-party account attached to the line.
     */
    private String compteTiersId;

    private String libele;

    private String numeroPiece;

    /**
     * Each line holds either a debit or a credit. BigDecimal keeps amounts exact where a Double
     * would drift.
     */
    private BigDecimal debit;

    private BigDecimal credit;
}
