/*
 * Declares task operations: three notification methods that each take a task, create and update
 * with an equipment list, delete and lookup by id, and a filtered, paged search.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.Tache;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface TacheService {

	void sendDesertNotificationToCostumerWithWathsapp(Tache tache);

	void sendThankNotificationToCostumerWithWathsapp(Tache tache);

	void sendConfirmNotificationToCostumerWithWathsapp(Tache tache);

	Tache createTache(Tache tache, List<Equipement> equipements);

	Tache updateTache(Tache tache, List<Equipement> equipements);

	void deleteTache(String tacheId);

	Optional<Tache> findTacheById(String tacheId);

	/**
	 * Paging arrives twice, as page, size, sortBy and ascending and also as a Pageable. The
	 * filters are search, statut, equipementId, clientId and a start/end date range.
	 */
	Page<Tache> findAllTachesAdvanced(String structureId, int page, int size, String sortBy, Boolean ascending,
			String search, String statut, String equipementId, String clientId, OffsetDateTime startDate,
			OffsetDateTime endDate, Pageable pageable);
}
