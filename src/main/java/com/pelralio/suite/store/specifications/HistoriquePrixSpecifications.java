package com.pelralio.suite.store.specifications;

import com.pelralio.suite.store.models.HistoriquePrix;

import jakarta.persistence.criteria.Predicate;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;

/**
 * Criteria for the structure-wide price history listing.
 */
public final class HistoriquePrixSpecifications {

    private HistoriquePrixSpecifications() {
    }

    /**
     * Live rows of the structure. Each other argument is applied only when given: creation date
     * bounds (inclusive), the employees who made the change, and a case-insensitive substring of
     * the equipement name.
     */
    public static Specification<HistoriquePrix> byStructureFilters(String structureId, OffsetDateTime startDate,
            OffsetDateTime endDate, List<String> userIds, String filter) {
        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            // Only live rows of this structure are listed.
            predicates.add(cb.equal(root.get("structureId"), structureId));
            predicates.add(cb.isNull(root.get("deleteAt")));
            // Both date bounds are inclusive.
            if (startDate != null) {
                predicates.add(cb.greaterThanOrEqualTo(root.get("createAt"), startDate));
            }
            if (endDate != null) {
                predicates.add(cb.lessThanOrEqualTo(root.get("createAt"), endDate));
            }
            // A null or empty list applies no employee filter.
            if (userIds != null && !userIds.isEmpty()) {
                predicates.add(root.get("employerId").in(userIds));
            }
            if (filter != null && !filter.trim().isEmpty()) {
                // The lowercased text is matched as a substring. Null names are compared as '', so
                // they never match a non-empty filter.
                String like = "%" + filter.trim().toLowerCase() + "%";
                predicates.add(cb.like(cb.lower(cb.coalesce(root.get("equipementName"), "")), like));
            }
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }
}
