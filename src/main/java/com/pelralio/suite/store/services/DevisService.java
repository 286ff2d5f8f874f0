/*
 * Contract for quotes stored as DevisClient: create, update, delete and lookup by id, paged
 * listings by apiObjetId, date range or client, and reading or inserting the Equipement lines of
 * one quote.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.TypeFilterOptionDTO;
import com.pelralio.suite.store.models.DevisClient;
import com.pelralio.suite.store.models.DevisEquipement;
import com.pelralio.suite.store.models.Equipement;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface DevisService {
    DevisClient createDevis(DevisClient devis);
    /**
     * Returns a Page of DevisClient filtered by ownerId, five List<String> filters and a list of
     * TypeFilterOptionDTO options, beside the date range.
     */
    Page<DevisClient> findAllFacturesByCreateDateBetween(String apiObjectId, OffsetDateTime startDate, OffsetDateTime endDate, String ownerId, List<String> clients, List<String> quartiers, List<String> types, List<String> reglementes, List<String> modePayements, List<TypeFilterOptionDTO> otherOptions, Pageable pageable);
    Page<DevisClient> findAllDevis(String apiObjetId, Pageable pageable);
    Page<DevisClient> findAllDevissByCreateDateBetween(String apiObjetId,OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable);
    List<Equipement> findDevisEquipements(String devisId);
    /**
     * Takes Equipement models for one devis id and returns DevisEquipement objects.
     */
    List<DevisEquipement> insertDevisEquipements(String devisId,List<Equipement> equipements);
    Optional<DevisClient> getFactureById(String Id);
    DevisClient updateDevis(DevisClient devis);
    /**
     * Takes a type String along with the id, unlike every other delete in these services, which
     * takes only the id.
     */
    void deleteDevis(String Id, String typeStr);
    Page<DevisClient> findAllDevisByClientId(String clientId, String apiObjetId, Pageable pageable);
    Page<DevisClient> findAllDeletedDevisByCreateDateBetween(String apiObjectId,OffsetDateTime startDate, OffsetDateTime endDate, String creatorId,Pageable pageable);
    
}
