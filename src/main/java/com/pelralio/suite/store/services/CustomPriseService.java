/*
 * Contract for custom prices tied to an Equipement: create, update, hard and soft delete, listings
 * by equipement id as a Page or a full List, an existence check, a Double computed from a quantity
 * and an equipement id, and a save from a whole Equipement.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.CustomPrise;
import com.pelralio.suite.store.models.Equipement;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface CustomPriseService {
    CustomPrise createCustomPrise(CustomPrise customPrise);
    CustomPrise updateCustomPrise(CustomPrise customPrise);
    void deleteCustomPrise(String id);
    void softDeleteCustomPrise(String id);
    Optional<CustomPrise> getCustomPriseById(String id);
    Page<CustomPrise> findAllCustomPrisesByEquipement(String equipementId, Pageable pageable);
    List<CustomPrise> getAllCustomPrisesByEquipementId(String equipementId);
    boolean existsById(String id);
    Double returCustomPrisesByQte(Double qte, String equipementId);
    /**
     * Takes the whole Equipement rather than an id and returns nothing.
     */
    void saveOrUpdateCustomPrise(Equipement equipement);
}
