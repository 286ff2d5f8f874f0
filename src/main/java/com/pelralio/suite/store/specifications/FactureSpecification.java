/*
 * Builds JPA Criteria specifications for the invoice journal. Each public factory returns a lambda
 * that Spring Data runs when it builds the query. The lambda starts from basePredicates
 * (structure, createAt bounds, text search) and adds a deleteAt condition. The live variant can
 * also add line subqueries through hasLine, plain IN filters on invoice columns, and one
 * typePredicate per type filter. Every collected predicate is joined with AND.
 */
package com.pelralio.suite.store.specifications;

import com.pelralio.suite.store.dto.FilterOptionDTO;
import com.pelralio.suite.store.dto.TypeFilterOptionDTO;
import com.pelralio.suite.store.models.Client;
import com.pelralio.suite.store.models.Facture;
import com.pelralio.suite.store.models.FactureEquipement;
import com.pelralio.suite.store.models.enums.DeliveryStatus;
import com.pelralio.suite.store.models.enums.FactureStatus;
import com.pelralio.suite.store.models.enums.PayementType;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.Subquery;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.hibernate.query.criteria.HibernateCriteriaBuilder;
import org.springframework.data.jpa.domain.Specification;

/**
 * Criteria for the invoice journal over a creation date range. The list filters follow the stats
 * filters: categories and departements match the invoice's lines (facture_equipement), users are
 * the seller, and the type options select statuses, delivery statuses and payment types.
 */
public final class FactureSpecification {

    /**
     * Holder of static factories only; it is never instantiated.
     */
    private FactureSpecification() {
    }

    /**
     * Live invoices of the structure created between the dates (inclusive). A null or empty list
     * applies no filter for its criterion.
     */
    public static Specification<Facture> findByDateRangeWithFilters(String structureId, OffsetDateTime startDate,
            OffsetDateTime endDate, String filter, List<String> categoryIds, List<String> departementIds,
            List<String> userIds, List<String> clientIds, List<String> fournisseurIds,
            List<TypeFilterOptionDTO> typeFilterOptions) {
        return (root, query, cb) -> {
            // A fresh predicate list is built on every run of the lambda, so a returned
            // Specification can be reused across queries.
            List<Predicate> predicates = basePredicates(root, query, cb, structureId, startDate, endDate, filter);
            predicates.add(cb.isNull(root.get("deleteAt")));

            List<String> categories = nonEmpty(categoryIds);
            if (!categories.isEmpty()) {
                // For example, categories [A, B] keeps an invoice only if at least one of its live
                // lines has categoryId A or B.
                predicates.add(hasLine(root, query, cb, fe -> fe.get("categoryId").in(categories)));
            }
            List<String> departements = nonEmpty(departementIds);
            // This criterion needs Hibernate's collectionIntersects. With any other
            // CriteriaBuilder the departement list adds no condition.
            if (!departements.isEmpty() && cb instanceof HibernateCriteriaBuilder hcb) {
                predicates.add(hasLine(root, query, cb,
                        fe -> hcb.collectionIntersects(fe.<Collection<String>>get("departementList"), departements)));
            }
            List<String> users = nonEmpty(userIds);
            if (!users.isEmpty()) {
                predicates.add(root.get("vendeurId").in(users));
            }
            List<String> clients = nonEmpty(clientIds);
            if (!clients.isEmpty()) {
                predicates.add(root.get("clientId").in(clients));
            }
            List<String> fournisseurs = nonEmpty(fournisseurIds);
            if (!fournisseurs.isEmpty()) {
                predicates.add(root.get("fourniseurId").in(fournisseurs));
            }
            // Each type filter becomes its own predicate, so separate type filters are ANDed.
            // Options inside one filter are ORed through IN or intersects.
            if (typeFilterOptions != null) {
                for (TypeFilterOptionDTO typeFilter : typeFilterOptions) {
                    Predicate p = typePredicate(root, cb, typeFilter);
                    if (p != null) {
                        predicates.add(p);
                    }
                }
            }
            // The structure equality is always present, so the conjunction is never empty.
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }

    /**
     * Soft-deleted invoices of the structure, by creation date (inclusive), with the text filter.
     */
    public static Specification<Facture> findByDateRangeDeleted(String structureId, OffsetDateTime startDate,
            OffsetDateTime endDate, String filter) {
        return (root, query, cb) -> {
            List<Predicate> predicates = basePredicates(root, query, cb, structureId, startDate, endDate, filter);
            // This is the mirror of the live variant's deleteAt IS NULL. Only the shared base
            // criteria apply here.
            predicates.add(cb.isNotNull(root.get("deleteAt")));
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }

    private static List<Predicate> basePredicates(Root<Facture> root, CriteriaQuery<?> query, CriteriaBuilder cb,
            String structureId, OffsetDateTime startDate, OffsetDateTime endDate, String filter) {
        List<Predicate> predicates = new ArrayList<>();
        predicates.add(cb.equal(root.get("structureId"), structureId));
        if (startDate != null) {
            predicates.add(cb.greaterThanOrEqualTo(root.get("createAt"), startDate));
        }
        if (endDate != null) {
            predicates.add(cb.lessThanOrEqualTo(root.get("createAt"), endDate));
        }
        if (filter != null && !filter.trim().isEmpty()) {
            // The text is trimmed and lowercased on both sides, so " Abc " becomes "%abc%" and
            // matches "xABCy". Null columns are coalesced to "", which a non-empty pattern never
            // matches.
            String like = "%" + filter.trim().toLowerCase() + "%";
            // The client-name match is done by subquery: the invoice qualifies if its clientId is
            // among the ids of clients whose nomComplet contains the text.
            Subquery<String> clientMatch = query.subquery(String.class);
            Root<Client> client = clientMatch.from(Client.class);
            clientMatch.select(client.get("id"))
                    .where(cb.like(cb.lower(cb.coalesce(client.get("nomComplet"), "")), like));
            // Any one of the five matches is enough for the text filter.
            predicates.add(cb.or(
                    likeText(cb, root.get("reference"), like),
                    likeText(cb, root.get("noFacture"), like),
                    likeText(cb, root.get("codePromo"), like),
                    likeText(cb, root.get("recetteDescription"), like),
                    root.get("clientId").in(clientMatch)));
        }
        return predicates;
    }

    private static Predicate likeText(CriteriaBuilder cb, Expression<String> field, String like) {
        // Lowering the column and using a lowercased pattern makes the match case-insensitive.
        return cb.like(cb.lower(cb.coalesce(field, "")), like);
    }

    /** The invoice has at least one live line matching the condition. */
    private static Predicate hasLine(Root<Facture> root, CriteriaQuery<?> query, CriteriaBuilder cb,
            Function<Root<FactureEquipement>, Predicate> condition) {
        Subquery<String> lines = query.subquery(String.class);
        Root<FactureEquipement> fe = lines.from(FactureEquipement.class);
        // Only lines with a null deleteAt count. A condition met only by deleted lines leaves the
        // invoice out.
        lines.select(fe.get("factureId")).where(cb.isNull(fe.get("deleteAt")), condition.apply(fe));
        return root.get("id").in(lines);
    }

    /**
     * Selected options of one type filter, recognised by its id as in the stats: FactureStatus,
     * DeliveryStatus or PayementType. Unknown option ids are ignored; nothing selected gives null.
     */
    private static Predicate typePredicate(Root<Facture> root, CriteriaBuilder cb, TypeFilterOptionDTO typeFilter) {
        if (typeFilter == null || typeFilter.getId() == null || typeFilter.getOptions() == null) {
            return null;
        }
        // Only options explicitly marked selected (Boolean.TRUE) with a non-null id are kept. A
        // null selected flag counts as not selected.
        List<String> selected = typeFilter.getOptions().stream()
                .filter(opt -> opt != null && Boolean.TRUE.equals(opt.getSelected()))
                .map(FilterOptionDTO::getId)
                .filter(Objects::nonNull)
                .toList();
        // With nothing selected the filter gives null, and the caller adds no condition for it.
        if (selected.isEmpty()) {
            return null;
        }
        String fid = typeFilter.getId();
        // The id is matched with contains, not equality, and the checks run in this order. An id
        // containing both "FactureStatus" and "DeliveryStatus" is treated as a FactureStatus
        // filter.
        if (fid.contains("FactureStatus")) {
            List<FactureStatus> values = enumValues(FactureStatus.class, selected);
            // If the selected ids match no constant, disjunction (always false) excludes every
            // invoice. This differs from selecting nothing, which filters nothing.
            return values.isEmpty() ? cb.disjunction() : root.get("factureStatus").in(values);
        }
        if (fid.contains("DeliveryStatus")) {
            List<DeliveryStatus> values = enumValues(DeliveryStatus.class, selected);
            return values.isEmpty() ? cb.disjunction() : root.get("deliveryStatus").in(values);
        }
        // Like the departement filter, payment types need the Hibernate builder. Otherwise this
        // falls through to null and no condition is added.
        if (fid.contains("PayementType") && cb instanceof HibernateCriteriaBuilder hcb) {
            List<PayementType> values = enumValues(PayementType.class, selected);
            return values.isEmpty() ? cb.disjunction()
                    : hcb.collectionIntersects(root.<Collection<PayementType>>get("payementTypes"), values);
        }
        return null;
    }

    private static <E extends Enum<E>> List<E> enumValues(Class<E> type, List<String> names) {
        List<E> values = new ArrayList<>();
        for (String name : names) {
            try {
                // The name is trimmed and then matched exactly and case-sensitively to a constant
                // name. valueOf throws for an unknown name, which is skipped here.
                values.add(Enum.valueOf(type, name.trim()));
            } catch (IllegalArgumentException ignored) {
                // option id that is not a constant of this type
            }
        }
        return values;
    }

    private static List<String> nonEmpty(List<String> ids) {
        if (ids == null) {
            return List.of();
        }
        // Null and "" ids are dropped, but whitespace-only ids are kept. A list of only null or ""
        // ids therefore behaves like no list at all.
        return ids.stream().filter(id -> id != null && !id.isEmpty()).toList();
    }
}
