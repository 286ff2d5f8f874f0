/*
 * Declares the contract for HistoriqueApprov entries: create, delete, fetch one entry by id
 * together with an equipement id, and list entries paged per equipement and structure, paged as a
 * structure-wide journal, or unpaged for one rapport.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.HistoriqueApprov;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface HistoriqueApprovService {

    HistoriqueApprov createApprovHistorique(HistoriqueApprov historiqueApprov);

    void deleteApprovHistorique(String historiqueApprovId);

    Optional<HistoriqueApprov> getApprovHistoriqueById(String historiqueApprovId, String equiementId);

    Page<HistoriqueApprov> findAllApprovHistoriqueByEquipementId(String equipementId, String structureId, Pageable pageable);

    Page<HistoriqueApprov> findAllJournalHistoriqueApprov(String structureId, Pageable pageable);

    /**
     * Returns a plain List rather than a Page, so every entry for the rapport comes back in one
     * call.
     */
    List<HistoriqueApprov> findAllApprovHistoriqueByRapport(String rapportId);

}
