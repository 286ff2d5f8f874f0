package com.pelralio.suite.store.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lines of a sale, avarie, expiry or product return, made by one employee in one structure.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class VenteRequest {

	private String employerId;

	private String structureId;

	private String apiObjetId;

	/** true lets the sale take the stock below zero. */
	private Boolean isRetraitNegative;

	/**
	 * One line per product. The same request shape serves sales, avaries, expiries and returns.
	 */
	private List<MouvementDetails> details;
}
