package com.pelralio.suite.store.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Nouvelle TVA d'une structure (en pourcentage) et, si fourni, l'affichage de la TVA sur les factures.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UpdateStructureTvaRequest {

	private Double tva;

	/**
	 * Null leaves the invoice TVA display setting unchanged.
	 */
	private Boolean displayTVA;
}
