/*
 * Returns the ComptaComptePlan with the given id in the given structure, ignoring rows whose
 * deleteAt is set, and throws EntityNotFoundException naming the id when none matches, so a
 * soft-deleted row or one from another structure reads as missing.
 */
package com.pelralio.suite.store.services.compta.impl;

import com.pelralio.suite.store.models.compta.ComptaComptePlan;
import com.pelralio.suite.store.repositories.compta.ComptaComptePlanRepository;
import com.pelralio.suite.store.services.compta.ComptaPlanComptableService;

import jakarta.persistence.EntityNotFoundException;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class ComptaPlanComptableServiceImpl implements ComptaPlanComptableService {

    private final ComptaComptePlanRepository comptePlanRepository;

    @Override
    public ComptaComptePlan getById(String structureId, String id) {
        // The repository takes the id first and the structure second, the reverse of this method's
        // parameters.
        return comptePlanRepository.findByIdAndStructureIdAndDeleteAtIsNull(id, structureId)
                .orElseThrow(() -> new EntityNotFoundException("Compte introuvable: " + id));
    }
}
