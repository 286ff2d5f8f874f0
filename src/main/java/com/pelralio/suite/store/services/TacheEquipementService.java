package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.Equipement;

import java.util.List;

/**
 * Équipements rattachés à une tâche.
 */
public interface TacheEquipementService {

    void createTacheEquipementsFromEquipements(List<Equipement> equipements, String tacheId, String structureId);

    void updateTacheEquipementsFromEquipements(List<Equipement> equipements, String tacheId, String structureId);
}
