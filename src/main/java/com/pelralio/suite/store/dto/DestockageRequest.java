package com.pelralio.suite.store.dto;

import com.pelralio.suite.store.models.HistoriqueApprovDetails;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Supply lines of a destocking or restocking (a line without equipementId creates the product on restocking).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DestockageRequest {

	private String employerId;

	private String structureId;

	private String apiObjetId;

	/**
	 * These lines are HistoriqueApprovDetails entities, so the entity's field names make up this
	 * part of the request's JSON.
	 */
	private List<HistoriqueApprovDetails> details;
}
