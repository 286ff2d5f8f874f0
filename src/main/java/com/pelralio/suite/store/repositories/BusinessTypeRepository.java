package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.BusinessTypeModel;
import com.pelralio.suite.store.models.enums.BusinessCategory;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Every finder returns unavailable types too, except findAllAvailableOrderByPriority and search
 * with available given.
 */
@Repository
public interface BusinessTypeRepository extends JpaRepository<BusinessTypeModel, String> {

    /**
     * Returns all types, available or not; where null priorities fall is left to the database.
     */
    @Query("SELECT b FROM BusinessTypeModel b ORDER BY b.priority ASC")
    List<BusinessTypeModel> findAllOrderByPriority();

    /** Seuls les types dont available vaut true ; un available null est exclu. */
    @Query("SELECT b FROM BusinessTypeModel b WHERE b.available = true ORDER BY b.priority ASC")
    List<BusinessTypeModel> findAllAvailableOrderByPriority();

    /**
     * Picks one row when several names differ only by case, in no set order.
     */
    Optional<BusinessTypeModel> findFirstByNameIgnoreCase(String name);

    /**
     * Only the category filters here, so unavailable types are included.
     */
    List<BusinessTypeModel> findByCategoryOrderByPriorityAsc(BusinessCategory category);

    /**
     * Matches case-insensitively, unlike search, which expects appName already lowercased.
     */
    List<BusinessTypeModel> findByAppNameIgnoreCaseOrderByPriorityAsc(String appName);

    /**
     * Filtres facultatifs (null = pas de filtre), appName attendu en minuscules ; q vide = pas de
     * recherche, sinon q est cherché dans l'id, le nom et la description, sans tenir compte de la casse.
     */
    @Query("SELECT b FROM BusinessTypeModel b\n" +
            "WHERE (:category IS NULL OR b.category = :category)\n" +
            "  AND (:available IS NULL OR b.available = :available)\n" +
            "  AND (:appName IS NULL OR LOWER(b.appName) = :appName)\n" +
            "  AND (:q = ''\n" +
            "       OR LOWER(b.id) LIKE LOWER(CONCAT('%', :q, '%'))\n" +
            "       OR LOWER(b.name) LIKE LOWER(CONCAT('%', :q, '%'))\n" +
            "       OR LOWER(b.description) LIKE LOWER(CONCAT('%', :q, '%')))\n" +
            "ORDER BY b.priority ASC")
    List<BusinessTypeModel> search(@Param("category") BusinessCategory category,
                                   @Param("available") Boolean available,
                                   @Param("appName") String appName,
                                   @Param("q") String q);
}
