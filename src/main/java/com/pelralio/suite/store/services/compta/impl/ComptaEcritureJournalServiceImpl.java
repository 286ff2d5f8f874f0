package com.pelralio.suite.store.services.compta.impl;

import com.pelralio.suite.store.models.compta.ComptaComptePlan;
import com.pelralio.suite.store.models.compta.ComptaEcriture;
import com.pelralio.suite.store.models.enums.ComptaCategorieCompte;
import com.pelralio.suite.store.services.compta.ComptaEcritureJournalService;
import com.pelralio.suite.store.services.compta.ComptaPlanComptableService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Déduction et validation du type de journal d'une saisie comptable.
 *
 * <ul>
 *   <li><b>Déduction heuristique</b> : analyse des catégories de comptes des lignes.</li>
 *   <li><b>Assertion stricte</b> : si le journal est déclaré, il doit correspondre
 *       exactement à la déduction — aucun contournement autorisé.</li>
 * </ul>
 */
@Slf4j
@Service
@RequiredArgsConstructor
class ComptaEcritureJournalServiceImpl implements ComptaEcritureJournalService {

    private final ComptaPlanComptableService planService;

    private static final List<String> JOURNAUX = List.of(
            "VENTE", "ACHAT", "TRESORERIE", "GENERAL",
            "SITUATION", "SALAIRE", "STOCK", "HAO"
    );

    /**
     * Déduit le journal d'une saisie à partir des catégories de comptes des lignes.
     * Les comptes introuvables sont ignorés.
     */
    @Override
    public String deduireJournal(List<ComptaEcriture> lignes, String structureId) {
        // Categories are collected in a set, so only which categories occur matters, not how many
        // lines use them; an empty line list yields "GENERAL".
        Set<ComptaCategorieCompte> categories = new HashSet<>();
        for (ComptaEcriture ligne : lignes) {
            try {
                // Any failure here, including a missing account or a null account id, drops that
                // line from the deduction instead of failing the call.
                ComptaComptePlan c = planService.getById(structureId, ligne.getCompteId());
                categories.add(c.getCategorieCompte());
            } catch (Exception ignored) {}
        }

        // Order of the tests sets priority: a line on a PRODUIT or CLIENT account makes the result
        // "VENTE" even if bank or charge accounts are also present.
        if (categories.contains(ComptaCategorieCompte.PRODUIT) || categories.contains(ComptaCategorieCompte.CLIENT)) {
            return "VENTE";
        }
        // Both CHARGE and FOURNISSEUR are needed; a charge alone paid by bank falls through to
        // "TRESORERIE".
        if (categories.contains(ComptaCategorieCompte.CHARGE) && categories.contains(ComptaCategorieCompte.FOURNISSEUR)) {
            return "ACHAT";
        }
        if (categories.contains(ComptaCategorieCompte.BANQUE) || categories.contains(ComptaCategorieCompte.CAISSE)) {
            return "TRESORERIE";
        }
        if (categories.contains(ComptaCategorieCompte.SALARIE)) {
            return "SALAIRE";
        }
        if (categories.contains(ComptaCategorieCompte.STOCK)) {
            return "STOCK";
        }
        // "SITUATION" and "HAO" are accepted names but are never deduced, so assertJournalValide
        // always rejects them when declared.
        return "GENERAL";
    }

    /**
     * Valide le journal d'une saisie selon le contexte structure et les lignes.
     * Lève une exception si le journal est invalide ou incohérent avec les lignes.
     *
     * Logique :
     * 1. Vérifier journal non vide et valide
     * 2. Déduire le journal attendu depuis les lignes
     * 3. Comparer avec déclaré
     */
    @Override
    public void assertJournalValide(String typeJournal, List<ComptaEcriture> lignes, String structureId) {
        if (typeJournal == null || typeJournal.isBlank()) {
            throw new IllegalArgumentException("typeJournal est requis");
        }

        // Case and surrounding spaces are ignored, so " vente " is accepted as "VENTE".
        String declared = typeJournal.trim().toUpperCase();
        if (!JOURNAUX.contains(declared)) {
            throw new IllegalArgumentException(
                    "Journal invalide : " + typeJournal + ". Journaux acceptés : " + JOURNAUX);
        }

        String journalDeduit = deduireJournal(lignes, structureId);

        // The declared journal must equal the deduction exactly; there is no way to declare a
        // journal other than the deduced one.
        if (!declared.equals(journalDeduit)) {
            throw new IllegalArgumentException(
                    "Journal incohérent : déclaré '" + declared + "' vs déduit '" + journalDeduit + "'");
        }
    }

    @Override
    public List<String> getJournauxDisponibles() {
        // The list comes from List.of, so callers receive an unmodifiable list and cannot alter
        // the accepted journals.
        return JOURNAUX;
    }
}
