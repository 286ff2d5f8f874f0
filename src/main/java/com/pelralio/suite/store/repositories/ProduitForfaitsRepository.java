/*
 * Reads ProduitForfaits rows with a null deleteAt by equipement, forfait, id, EquipementType or
 * part of the name. Every method applies the deleteAt condition, either in the derived name or in
 * JPQL.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.ProduitForfaits;
import com.pelralio.suite.store.models.enums.EquipementType;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ProduitForfaitsRepository extends JpaRepository<ProduitForfaits, String> {
    
    /**
     * Paged form of the equipement lookup. The overload below returns all matches at once.
     */
    Page<ProduitForfaits> findByEquipementIdAndDeleteAtIsNull(String equipementId, Pageable pageable);
    
    List<ProduitForfaits> findByEquipementIdAndDeleteAtIsNull(String equipementId);
    
    List<ProduitForfaits> findByForfaitIdAndDeleteAtIsNull(String forfaitId);
    
    Optional<ProduitForfaits> findByIdAndDeleteAtIsNull(String id);
    
    /**
     * The explicit JPQL fixes the query, so the method name is not parsed into one.
     */
    @Query("SELECT pf FROM ProduitForfaits pf WHERE pf.equipementType = :equipementType AND pf.deleteAt IS NULL")
    List<ProduitForfaits> findByEquipementTypeAndDeleteAtIsNull(@Param("equipementType") EquipementType equipementType);
    
    /**
     * Case-insensitive contains match on name, so "lait" matches "Forfait Lait".
     */
    @Query("SELECT pf FROM ProduitForfaits pf WHERE LOWER(pf.name) LIKE LOWER(CONCAT('%', :name, '%')) AND pf.deleteAt IS NULL")
    List<ProduitForfaits> findByNameContainingIgnoreCaseAndDeleteAtIsNull(@Param("name") String name);
}
