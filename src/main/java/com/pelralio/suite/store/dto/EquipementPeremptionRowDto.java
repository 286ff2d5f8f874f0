package com.pelralio.suite.store.dto;

import com.pelralio.suite.store.models.Equipement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One product of the store with its remaining quantity split by expiry: already expired, expiring
 * within its alert window, and still good.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EquipementPeremptionRowDto {

	private Equipement equipement;

	private Double dejaPerime;

	/**
	 * The name is spelled this way in the JSON property and in the Lombok accessors.
	 */
	private Double encourDePermemtion;

	private Double encorBien;
}
