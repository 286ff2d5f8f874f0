/*
 * Declares the contract for Garanty records along the same lines as the supplier service: create
 * locally or in another structure, update, delete by id, fetch by id, match by titre and
 * description within a structure, and paged listing.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.Garanty;

import java.time.OffsetDateTime;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface GarantyService {

    Garanty createGaranty(Garanty garanty);

    Garanty createGarantyInOtherStructure(Garanty garanty);

    Garanty updateGaranty(Garanty garanty);

    void deleteGaranty(String garantyId);

    Optional<Garanty> getGarantyById(String garantyId);

    Optional<Garanty> findGarantyByTitre(String titre, String description, String structureId);

    Page<Garanty> findAllGarantys(String keyword, String structureId, Pageable pageable);

    /**
     * Unlike the supplier date-range listing, this one takes no search term, only the structure
     * and the two dates.
     */
    Page<Garanty> findAllGarantysByCreateDateBetween(String structureId, OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable);
}
