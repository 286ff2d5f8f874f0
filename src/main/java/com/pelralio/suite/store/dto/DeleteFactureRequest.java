package com.pelralio.suite.store.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lines of a deleted invoice whose quantities go back to stock.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DeleteFactureRequest {

	private String employerId;

	private String structureId;

	private String apiObjetId;

	/**
	 * These are the same MouvementDetails line type that CreationProduitRequest carries singly.
	 */
	private List<MouvementDetails> details;
}
