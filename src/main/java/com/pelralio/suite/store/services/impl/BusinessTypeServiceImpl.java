/*
 * Creates, reads, updates, deletes and searches business types. Creation and the reads of all
 * types, of one by id and of the available ones go through BusinessTypeReferenceDataService.
 * Lookups by name, category or app, search, update, delete and toggling use BusinessTypeRepository
 * directly. Names are required and trimmed, and checkNameFree keeps them unique regardless of case
 * on both create and update.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.BusinessTypeModel;
import com.pelralio.suite.store.models.enums.BusinessCategory;
import com.pelralio.suite.store.repositories.BusinessTypeRepository;
import com.pelralio.suite.store.services.BusinessTypeReferenceDataService;
import com.pelralio.suite.store.services.BusinessTypeService;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class BusinessTypeServiceImpl implements BusinessTypeService {

    @Autowired
    private BusinessTypeRepository businessTypeRepository;

    @Autowired
    private BusinessTypeReferenceDataService referenceDataService;

    @Override
    @Transactional
    public BusinessTypeModel createBusinessType(BusinessTypeModel businessType) {
        if (businessType == null) throw new IllegalArgumentException("Le type de business est requis");
        String name = requireName(businessType.getName());
        String id = businessType.getId();
        if (id != null && !id.isBlank()) {
            // An explicit id is trimmed before both the duplicate check and storage, so " abc "
            // and "abc" count as the same id.
            if (businessTypeRepository.existsById(id.trim())) {
                throw new IllegalArgumentException("Un type de business avec l'identifiant '" + id.trim() + "' existe déjà");
            }
            businessType.setId(id.trim());
        } else {
            businessType.setId(null); // généré par @PrePersist
        }
        // ownId is null on creation, so any existing type with this name, in any case, is a
        // conflict.
        checkNameFree(name, null);
        businessType.setName(name);
        // Defaults fill only what the caller left null; an explicit false for available is kept.
        if (businessType.getAvailable() == null) businessType.setAvailable(true);
        if (businessType.getCategory() == null) businessType.setCategory(BusinessCategory.Autre);
        // Client timestamps are discarded before the entity is handed to the reference data
        // service, which does the persisting here.
        businessType.setCreateAt(null);
        businessType.setUpdateAt(null);
        return referenceDataService.addBusinessType(businessType);
    }

    @Override
    public List<BusinessTypeModel> getAllBusinessTypes() {
        return referenceDataService.getAllBusinessTypes();
    }

    @Override
    public Optional<BusinessTypeModel> getBusinessTypeById(String id) {
        if (id == null || id.isBlank()) return Optional.empty();
        return referenceDataService.getBusinessTypeById(id);
    }

    @Override
    public Optional<BusinessTypeModel> getBusinessTypeByName(String name) {
        if (name == null || name.isBlank()) return Optional.empty();
        return businessTypeRepository.findFirstByNameIgnoreCase(name.trim());
    }

    @Override
    public List<BusinessTypeModel> getAvailableBusinessTypes() {
        return referenceDataService.getAvailableBusinessTypes();
    }

    @Override
    public List<BusinessTypeModel> getBusinessTypesByCategory(BusinessCategory category) {
        return businessTypeRepository.findByCategoryOrderByPriorityAsc(category);
    }

    @Override
    public List<BusinessTypeModel> getBusinessTypesByAppName(String appName) {
        return businessTypeRepository.findByAppNameIgnoreCaseOrderByPriorityAsc(appName);
    }

    @Override
    public List<BusinessTypeModel> searchBusinessTypes(String searchTerm) {
        return searchBusinessTypesWithFilters(null, null, null, searchTerm);
    }

    @Override
    public List<BusinessTypeModel> searchBusinessTypesWithFilters(BusinessCategory category, Boolean available,
            String appName, String searchTerm) {
        // A blank app name means no app filter, and a given one is trimmed and lower-cased. A null
        // search term becomes an empty string, while null category and null available are passed
        // to the repository query unchanged.
        String app = appName == null || appName.isBlank() ? null : appName.trim().toLowerCase();
        String q = searchTerm == null ? "" : searchTerm.trim();
        return businessTypeRepository.search(category, available, app, q);
    }

    @Override
    @Transactional
    public BusinessTypeModel updateBusinessType(String id, BusinessTypeModel businessType) {
        // The id comes from the argument, never from the payload. An unknown or blank id throws
        // IllegalArgumentException before the payload is checked.
        BusinessTypeModel existing = findOrThrow(id);
        if (businessType == null) throw new IllegalArgumentException("Le type de business est requis");
        String name = requireName(businessType.getName());
        // Passing the record's own id lets a type keep its name or change only its case, e.g.
        // 'boutique' to 'Boutique', while a name held by another type is rejected.
        checkNameFree(name, existing.getId());
        existing.setName(name);
        // Les champs absents de la requête gardent leur valeur.
        if (businessType.getApiObjetId() != null) existing.setApiObjetId(businessType.getApiObjetId());
        if (businessType.getIconName() != null) existing.setIconName(businessType.getIconName());
        if (businessType.getDescription() != null) existing.setDescription(businessType.getDescription());
        if (businessType.getCategory() != null) existing.setCategory(businessType.getCategory());
        if (businessType.getAppName() != null) existing.setAppName(businessType.getAppName());
        if (businessType.getAvailable() != null) existing.setAvailable(businessType.getAvailable());
        if (businessType.getDownloadLink() != null) existing.setDownloadLink(businessType.getDownloadLink());
        if (businessType.getColor() != null) existing.setColor(businessType.getColor());
        if (businessType.getPriority() != null) existing.setPriority(businessType.getPriority());
        return businessTypeRepository.save(existing);
    }

    @Override
    @Transactional
    public void deleteBusinessType(String id) {
        // Removes the row itself; nothing is soft-deleted here.
        businessTypeRepository.delete(findOrThrow(id));
    }

    @Override
    @Transactional
    public BusinessTypeModel toggleBusinessTypeAvailability(String id) {
        BusinessTypeModel businessType = findOrThrow(id);
        // A null availability counts as false, so the first toggle on such a type makes it
        // available.
        businessType.setAvailable(!Boolean.TRUE.equals(businessType.getAvailable()));
        return businessTypeRepository.save(businessType);
    }

    private BusinessTypeModel findOrThrow(String id) {
        // This goes through getBusinessTypeById, so a null or blank id surfaces here as not found.
        return getBusinessTypeById(id)
                .orElseThrow(() -> new IllegalArgumentException("Type de business introuvable: " + id));
    }

    private static String requireName(String name) {
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("Le nom du type de business est requis");
        }
        return name.trim();
    }

    private void checkNameFree(String name, String ownId) {
        businessTypeRepository.findFirstByNameIgnoreCase(name)
                .filter(other -> !other.getId().equals(ownId))
                .ifPresent(other -> {
                    throw new IllegalArgumentException("Un type de business nommé '" + name + "' existe déjà");
                });
    }
}
