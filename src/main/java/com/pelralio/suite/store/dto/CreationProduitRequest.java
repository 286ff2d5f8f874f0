package com.pelralio.suite.store.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Initial stock movement (creationProduit) of an existing equipement.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CreationProduitRequest {

	private String employerId;

	private String structureId;

	private String apiObjetId;

	/**
	 * This holds a single detail, whereas the invoice-deletion and destocking requests carry
	 * lists.
	 */
	private MouvementDetails detail;
}
