/*
 * Plain, unvalidated data for one movement line: item, quantity, prices, margin, lot and linked
 * ids; Lombok generates accessors and constructors.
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
public class MouvementDetails
{
	private String equipementId;
	
	/**
	 * Boxed, so an absent value stays null, not zero.
	 */
	private Double quantite;
	
	private EquipementType equipementType;
	
	private Double prixAchat;
	
	private Double prixVente;
	
	private Double margeProduit;
	
	private String numeroDeLot;
	
	private String historiqueApprovId;
	
	private String clientId;
}
