/*
 * Declares three reads of TransfertWeb data: a list by apiObjetId, and single results for a
 * structure filtered either by name with an ismenu flag or by equipement ids.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.TransfertWeb;

import java.util.List;

import org.springframework.data.domain.Pageable;

public interface TransfertWebService {

	List<TransfertWeb> getTransfertInformationsVSourceId(String apiObjetId, Pageable pageable);

	TransfertWeb getTransfertInformationsVAll(String structureId, Pageable pageable, String name, boolean ismenu);

	TransfertWeb getTransfertInformationsByEquipementIds(String structureId, Pageable pageable, String name,
			List<String> equipementIds);

}
