package com.pelralio.suite.store.repositories.compta;

import com.pelralio.suite.store.models.compta.ComptaEcriture;

import jakarta.persistence.criteria.Predicate;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.util.StringUtils;

/**
 * Critères de recherche des écritures comptables.
 */
public final class ComptaEcritureSpecifications {

    /**
     * This class only holds static factories and is never instantiated.
     */
    private ComptaEcritureSpecifications() {
    }

    /**
     * Écritures non supprimées d'une structure; chaque autre critère ne s'applique que s'il est
     * renseigné. dateDebut et dateFin bornent dateOperation (inclus). filter cherche, sans tenir
     * compte de la casse, dans le libellé, la référence, le numéro de pièce et le numéro de dossier.
     * Sans tri demandé, l'ordre est date d'opération puis création.
     */
    public static Specification<ComptaEcriture> ecrituresFiltrees(String structureId,
                                                                 String exerciceId,
                                                                 String statut,
                                                                 String typeJournal,
                                                                 String typeJournalConfigId,
                                                                 String compteId,
                                                                 OffsetDateTime dateDebut,
                                                                 OffsetDateTime dateFin,
                                                                 String filter) {
        // Spring Data runs this lambda for both the page query and its count query, which is why
        // the result type is checked below.
        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            // Always applied, so a query never spans structures or returns deleted entries.
            predicates.add(cb.equal(root.get("structureId"), structureId));
            predicates.add(cb.isNull(root.get("deleteAt")));

            // hasText skips null, empty and blank values, so " " means no filter.
            if (StringUtils.hasText(exerciceId)) predicates.add(cb.equal(root.get("exerciceId"), exerciceId));
            if (StringUtils.hasText(statut)) predicates.add(cb.equal(root.get("statut"), statut));
            if (StringUtils.hasText(typeJournal)) predicates.add(cb.equal(root.get("typeJournal"), typeJournal));
            if (StringUtils.hasText(typeJournalConfigId))
                predicates.add(cb.equal(root.get("typeJournalConfigId"), typeJournalConfigId));
            if (StringUtils.hasText(compteId)) predicates.add(cb.equal(root.get("compteId"), compteId));
            // Both bounds are inclusive; a dateDebut after dateFin yields no rows.
            if (dateDebut != null) predicates.add(cb.greaterThanOrEqualTo(root.get("dateOperation"), dateDebut));
            if (dateFin != null) predicates.add(cb.lessThanOrEqualTo(root.get("dateOperation"), dateFin));

            if (StringUtils.hasText(filter)) {
                // % and _ typed in filter act as LIKE wildcards; toLowerCase uses the default
                // locale.
                String like = "%" + filter.toLowerCase() + "%";
                // A null column never matches, so an entry matches only through its filled fields.
                predicates.add(cb.or(
                        cb.like(cb.lower(root.get("libele")), like),
                        cb.like(cb.lower(root.get("reference")), like),
                        cb.like(cb.lower(root.get("numeroPiece")), like),
                        cb.like(cb.lower(root.get("numeroDossier")), like)));
            }

            // Pas d'ORDER BY sur la requête de comptage; un tri du Pageable remplace celui-ci.
            Class<?> resultType = query.getResultType();
            // Spring Data asks for a Long result when counting, which is how the count query is
            // told apart.
            if (resultType != Long.class && resultType != long.class) {
                // For example, two entries on the same day come out in creation order.
                query.orderBy(cb.asc(root.get("dateOperation")), cb.asc(root.get("createAt")));
            }
            // With no optional criteria given, the result is every live entry of the structure.
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }
}
