/*
 * Declares the contract for Fourniseur records: create in the caller's structure or in another
 * one, update, delete by id, fetch by id, match by name, structure and infos, and list page by
 * page by keyword or by a creation-date window.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.Fourniseur;

import java.time.OffsetDateTime;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface FourniseurService {

    Fourniseur createFourniseur(Fourniseur fourniseur);

    Fourniseur createFourniseurInOtherStructure(Fourniseur fourniseur);

    Fourniseur updateFourniseur(Fourniseur fourniseur);

    void deleteFourniseur(String fourniseurId);

    Optional<Fourniseur> getFourniseurById(String fourniseurId);

    /**
     * Name, structureId and infos are all passed to the match, and the result is an Optional, so
     * callers must handle the no-match case.
     */
    Optional<Fourniseur> findFourniseurByName(String nom, String structureId, String infos);

    Page<Fourniseur> findAllFourniseurs(String keyword, String structureId, Pageable pageable);

    Page<Fourniseur> findAllFourniseursByCreateDateBetween(String structureId, OffsetDateTime startDate, OffsetDateTime endDate, String search, Pageable pageable);

}
