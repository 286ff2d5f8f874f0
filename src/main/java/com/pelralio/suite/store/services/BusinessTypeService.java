package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.BusinessTypeModel;
import com.pelralio.suite.store.models.enums.BusinessCategory;

import java.util.List;
import java.util.Optional;

/**
 * Types de business (activités proposées à l'inscription), triés par priorité.
 */
public interface BusinessTypeService {

    /** Nom requis et unique (sans tenir compte de la casse) ; id facultatif mais unique. */
    BusinessTypeModel createBusinessType(BusinessTypeModel businessType);

    List<BusinessTypeModel> getAllBusinessTypes();

    Optional<BusinessTypeModel> getBusinessTypeById(String id);

    /** Recherche par nom exact, sans tenir compte de la casse. */
    Optional<BusinessTypeModel> getBusinessTypeByName(String name);

    /** Types dont available vaut true. */
    List<BusinessTypeModel> getAvailableBusinessTypes();

    List<BusinessTypeModel> getBusinessTypesByCategory(BusinessCategory category);

    List<BusinessTypeModel> getBusinessTypesByAppName(String appName);

    /** Terme cherché dans l'id, le nom et la description ; un terme vide rend tous les types. */
    List<BusinessTypeModel> searchBusinessTypes(String searchTerm);

    /** Chaque filtre null est ignoré. */
    List<BusinessTypeModel> searchBusinessTypesWithFilters(BusinessCategory category, Boolean available,
            String appName, String searchTerm);

    /** IllegalArgumentException si l'id est inconnu, le nom absent ou déjà pris. */
    BusinessTypeModel updateBusinessType(String id, BusinessTypeModel businessType);

    /** IllegalArgumentException si l'id est inconnu. */
    void deleteBusinessType(String id);

    /** Inverse available (null compte comme false) ; IllegalArgumentException si l'id est inconnu. */
    BusinessTypeModel toggleBusinessTypeAvailability(String id);
}
