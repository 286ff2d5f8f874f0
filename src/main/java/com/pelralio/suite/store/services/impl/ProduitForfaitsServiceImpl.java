/*
 * Manages the lines that tie a forfait to its products. Creation validates every line before one
 * saveAll in a transaction, and reads return only lines with no delete_at. Deletion by forfait or
 * by product loads the live lines and passes them to softDelete.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.ProduitForfaits;
import com.pelralio.suite.store.repositories.ProduitForfaitsRepository;
import com.pelralio.suite.store.services.ProduitForfaitsService;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Forfait composition lines; deletion is soft (delete_at).
 */
@Service
public class ProduitForfaitsServiceImpl implements ProduitForfaitsService {

    @Autowired
    private ProduitForfaitsRepository produitForfaitsRepository;

    @Override
    @Transactional
    public List<ProduitForfaits> createProduitForfaitsList(List<ProduitForfaits> produitForfaits) {
        // Null or empty input returns a new mutable empty list without touching the repository.
        if (produitForfaits == null || produitForfaits.isEmpty()) {
            return new ArrayList<>();
        }
        // Null entries are dropped silently, and the resulting list is unmodifiable.
        List<ProduitForfaits> lines = produitForfaits.stream().filter(Objects::nonNull).toList();
        // Every line is checked before anything is saved, so one invalid line rejects the whole
        // batch with IllegalArgumentException and nothing is written. The forfait id is checked
        // before the product id.
        for (ProduitForfaits line : lines) {
            if (line.getForfaitId() == null || line.getForfaitId().isEmpty()) {
                throw new IllegalArgumentException("L'identifiant du forfait est requis pour chaque produit du forfait");
            }
            if (line.getEquipementId() == null || line.getEquipementId().isEmpty()) {
                throw new IllegalArgumentException("L'identifiant du produit est requis pour chaque produit du forfait");
            }
        }
        return produitForfaitsRepository.saveAll(lines);
    }

    @Override
    public List<ProduitForfaits> getProduitForfaitsByForfaitId(String forfaitId) {
        // A missing id gives an empty list here, whereas both delete methods throw on the same
        // input.
        if (forfaitId == null || forfaitId.isEmpty()) {
            return new ArrayList<>();
        }
        return produitForfaitsRepository.findByForfaitIdAndDeleteAtIsNull(forfaitId);
    }

    @Override
    @Transactional
    public void deleteProduitForfaitsByForfaitId(String forfaitId) {
        if (forfaitId == null || forfaitId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du forfait est requis");
        }
        // Only live lines are loaded, so lines that were already deleted keep their original
        // delete_at.
        softDelete(produitForfaitsRepository.findByForfaitIdAndDeleteAtIsNull(forfaitId));
    }

    @Override
    @Transactional
    public void deleteProduitForfaitsByEquipementId(String equipementId) {
        if (equipementId == null || equipementId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du produit est requis");
        }
        softDelete(produitForfaitsRepository.findByEquipementIdAndDeleteAtIsNull(equipementId));
    }

    private void softDelete(List<ProduitForfaits> lines) {
        if (lines == null || lines.isEmpty()) {
            return;
        }
        // One timestamp covers the batch, so every line deleted by a call carries the same
        // delete_at.
        OffsetDateTime now = OffsetDateTime.now();
        lines.forEach(line -> line.setDeleteAt(now));
        produitForfaitsRepository.saveAll(lines);
    }
}
