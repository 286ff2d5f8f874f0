package com.pelralio.suite.store.dto;

import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.models.enums.MouvementStockRaisonType;
import com.pelralio.suite.store.models.enums.MouvementStockType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One stock movement to record (POST /api/mouvement-stock); absent prices and lot fall back to the equipement's.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MouvementStockRequest {

	private String apiObjetId;

	private String structureId;

	private String equipementId;

	private String employerId;

	private String clientId;

	private String categoryId;

	private String historiqueApprovId;

	private Double quantite;

	/**
	 * When null, the lot number of the equipement is used.
	 */
	private String numeroDeLot;

	private String motif;

	private MouvementStockRaisonType mouvementRaisonType;

	private MouvementStockType mouvementType;

	private EquipementType equipementType;

	/**
	 * When prixAchat or prixVente is null, the equipement's own price is used rather than zero.
	 */
	private Double prixAchat;

	private Double prixVente;

	private Double margeProduit;

	/** true lets a PRODUIT withdrawal take the stock below zero. */
	private Boolean isRetraitNegative;
}
