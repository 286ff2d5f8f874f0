package com.pelralio.suite.store.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Asks for the REBON (summary of the movements) of one equipement for one employee.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RebonRequest {

	private String equipementId;

	private String structureId;

	/**
	 * The employee whose movements on this equipement make up the REBON.
	 */
	private String employerId;

	private String apiObjetId;
}
