/*
 * Plain data linking a source item to a target item and structure, with quantity, lot, prices and
 * type; Lombok generates accessors and constructors.
 */
package com.pelralio.suite.store.dto;

import com.pelralio.suite.store.models.enums.EquipementType;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@ToString
@EqualsAndHashCode
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class MouvementDetailsTransfer
{
	private String equipementIdSource;
	
	private String equipementIdTarget;
	
	private Double quantite;
	
	private String sourceId;
	
	private String numeroDeLot;
	
	private Double prixAchat;
	
	private Double prixVente;
	
	private EquipementType equipementType;
	
	/**
	 * Constructor argument order follows field order.
	 */
	private String targetStructureId;
}
