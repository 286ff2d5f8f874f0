package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.services.TacheEquipementService;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Ce code ne tient aucune table de liaison tâche-équipement (aucune entité ni requête ne la lit) :
 * les équipements passés avec une tâche sont seulement journalisés.
 */
@Slf4j
@Service
public class TacheEquipementServiceImpl implements TacheEquipementService {

    @Override
    public void createTacheEquipementsFromEquipements(List<Equipement> equipements, String tacheId, String structureId) {
        // A null list is logged as 0 equipements, so this call never fails on null.
        log.warn("Tâche {} (structure {}): {} équipement(s) non enregistrés, pas de liaison tâche-équipement",
                tacheId, structureId, equipements == null ? 0 : equipements.size());
    }

    @Override
    public void updateTacheEquipementsFromEquipements(List<Equipement> equipements, String tacheId, String structureId) {
        // Update does exactly what create does: nothing is stored, the call is only logged again.
        createTacheEquipementsFromEquipements(equipements, tacheId, structureId);
    }
}
