/*
 * Manages custom prices (CustomPrise) tied to an equipment, each with a name, a price and an
 * optional minimum quantity. Create checks the required fields and stamps the timestamps. Update
 * loads the stored row and copies onto it only the fields the caller filled in. Rows can be
 * removed outright or soft-deleted through deleteAt, and the reads skip soft-deleted ones.
 * saveOrUpdateCustomPrise syncs an equipment's embedded list: it sends each valid entry to update
 * when its id exists and to create otherwise.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.CustomPrise;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.repositories.CustomPriseRepository;
import com.pelralio.suite.store.services.CustomPriseService;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/**
 * Implementation for {@link CustomPriseService}
 *
 */
@Service
public class CustomPriseServiceImpl implements CustomPriseService {

    /**
     * Spring-injected repository used by every method here.
     */
    @Autowired
    private CustomPriseRepository customPriseRepository;
    
    @Override
    public CustomPrise createCustomPrise(CustomPrise customPrise) {
        // Blank strings count as missing here, as they do in the name check below; a zero price
        // passes, since only null is rejected.
        if (customPrise.getEquipementId() == null || customPrise.getEquipementId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'équipement est requis");
        }
        
        if (customPrise.getPrix() == null) {
            throw new IllegalArgumentException("Le prix est requis");
        }
        
        if (customPrise.getName() == null || customPrise.getName().trim().isEmpty()) {
            throw new IllegalArgumentException("Le nom de la prise personnalisée est requis");
        }
        
        // Caller timestamps are overwritten; the id is left as given.
        customPrise.setCreateAt(OffsetDateTime.now());
        customPrise.setUpdateAt(OffsetDateTime.now());
        
        return customPriseRepository.save(customPrise);
    }

    @Override
    public CustomPrise updateCustomPrise(CustomPrise customPrise) {
        if (customPrise.getId() == null || customPrise.getId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la prise personnalisée est requis pour la mise à jour");
        }
        
        // findById ignores deleteAt, so a soft-deleted price can be updated, and updating it does
        // not clear deleteAt.
        CustomPrise existing = customPriseRepository.findById(customPrise.getId())
                .orElseThrow(() -> new EntityNotFoundException("Prise personnalisée non trouvée avec l'ID: " + customPrise.getId()));
        
        // Mise à jour des champs autorisés
        if (customPrise.getName() != null && !customPrise.getName().trim().isEmpty()) {
            // Fields are only ever replaced, never cleared: a null or blank value keeps the stored
            // one, so this method cannot set a field back to null.
            existing.setName(customPrise.getName());
        }
        
        if (customPrise.getPrix() != null) {
            existing.setPrix(customPrise.getPrix());
        }
        
        // qteMin has no blank check because only null means "not sent"; a value of 0 is applied.
        if (customPrise.getQteMin() != null) {
            existing.setQteMin(customPrise.getQteMin());
        }

        
        if (customPrise.getEquipementId() != null && !customPrise.getEquipementId().trim().isEmpty()) {
            existing.setEquipementId(customPrise.getEquipementId());
        }
        
        if (customPrise.getStructureId() != null && !customPrise.getStructureId().trim().isEmpty()) {
            existing.setStructureId(customPrise.getStructureId());
        }
        
        if (customPrise.getApiObjetId() != null && !customPrise.getApiObjetId().trim().isEmpty()) {
            existing.setApiObjetId(customPrise.getApiObjetId());
        }
        
        // createAt is untouched because the stored entity is saved, not the incoming one.
        existing.setUpdateAt(OffsetDateTime.now());
        
        return customPriseRepository.save(existing);
    }

    @Override
    public void deleteCustomPrise(String id) {
        // The lookup makes an unknown id fail with EntityNotFoundException instead of silently
        // deleting nothing.
        CustomPrise customPrise = customPriseRepository.findById(id)
                .orElseThrow(() -> new EntityNotFoundException("Prise personnalisée non trouvée avec l'ID: " + id));
        
        // Suppression physique de la base de données
        customPriseRepository.delete(customPrise);
    }

    @Override
    public void softDeleteCustomPrise(String id) {
        // Works on rows that are already soft-deleted too, moving their deleteAt to the current
        // time.
        CustomPrise customPrise = customPriseRepository.findById(id)
                .orElseThrow(() -> new EntityNotFoundException("Prise personnalisée non trouvée avec l'ID: " + id));
        
        // Suppression logique avec timestamp
        customPrise.setDeleteAt(OffsetDateTime.now());

        
        // The row stays in the table; the DeleteAtIsNull queries stop returning it.
        customPriseRepository.save(customPrise);
    }

    @Override
    public Optional<CustomPrise> getCustomPriseById(String id) {
        return customPriseRepository.findByIdAndDeleteAtIsNull(id);
    }

    @Override
    public Page<CustomPrise> findAllCustomPrisesByEquipement(String equipementId, Pageable pageable) {
        return customPriseRepository.findAllByEquipementIdAndDeleteAtIsNull(equipementId, pageable);
    }
    /**
     * Same filter as the paged lookup above, but it returns the full list.
     */
    @Override
    public List<CustomPrise> getAllCustomPrisesByEquipementId(String equipementId) {
        return customPriseRepository.getAllCustomPrisesByEquipementIdAndDeleteAtIsNull(equipementId);
    }


    @Override
    public Double returCustomPrisesByQte(Double qte, String equipementId) {
        return null;
    }

    @Override
    public boolean existsById(String id) {
        // Checks the table directly, so soft-deleted rows count as existing.
        return customPriseRepository.existsById(id);
    }
    @Override
    public void saveOrUpdateCustomPrise(Equipement equipement) {
        // The equipment id is required because it becomes equipementId on every entry, and
        // createCustomPrise rejects a blank equipementId.
        if (equipement == null || equipement.getId() == null || equipement.getId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'équipement est requis");
        }

        // Entries missing from the list are never removed; an empty or null list does nothing.
        if (equipement.getCustomPrises() == null || equipement.getCustomPrises().isEmpty()) {
            // Si la liste des prises personnalisées est vide ou null, on ne fait rien
            return;
        }

        for (CustomPrise customPriseDto : equipement.getCustomPrises()) {
            // Invalid entries are skipped without an error; this check mirrors the name and price
            // rules in createCustomPrise, so the create call below does not throw for those
            // reasons.
            if (customPriseDto == null || customPriseDto.getName() == null ||
                    customPriseDto.getName().trim().isEmpty() || customPriseDto.getPrix() == null) {
                continue; // On passe au suivant si les données sont invalides
            }

            // apiObjetId, structureId and equipementId come from the equipment and override any
            // values on the entry; only id, prix, name and qteMin come from the entry itself.
            CustomPrise customPrise = CustomPrise.builder()
                    .id(customPriseDto.getId())
                    .apiObjetId(equipement.getApiObjetId())
                    .structureId(equipement.getStructureId())
                    .equipementId(equipement.getId())
                    .prix(customPriseDto.getPrix())
                    .name(customPriseDto.getName())
                    .qteMin(customPriseDto.getQteMin())
                    .build();

            // An id that refers to a soft-deleted row still takes the update branch, because
            // existsById sees that row, and the update leaves it soft-deleted.
            if (customPrise.getId() != null && existsById(customPrise.getId())) {
                // Mise à jour d'une prise existante
                updateCustomPrise(customPrise);
            } else {
                // Création d'une nouvelle prise
                customPrise.setId(null);
                // The id was set to null just above, so a caller-supplied id that matched no row
                // is not carried into the new row.
                createCustomPrise(customPrise);
            }
        }
    }
}
