/*
 * Looks up custom price rows attached to an equipement, leaving out soft-deleted ones in every
 * declared query.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.CustomPrise;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface CustomPriseRepository extends JpaRepository<CustomPrise, String>{
    
    @Query("SELECT cp FROM CustomPrise cp WHERE cp.equipementId = :equipementId AND cp.deleteAt IS NULL")
    Page<CustomPrise> findAllByEquipementIdAndDeleteAtIsNull(@Param("equipementId") String equipementId, Pageable pageable);
    
    /**
     * Same filter as the paged query above, but returns the whole list at once.
     */
    @Query("SELECT cp FROM CustomPrise cp WHERE cp.equipementId = :equipementId AND cp.deleteAt IS NULL")
    List<CustomPrise> getAllCustomPrisesByEquipementIdAndDeleteAtIsNull(@Param("equipementId") String equipementId);
    
    /**
     * Equality, not a range: qte 10.0 finds only rows whose qteMin is exactly 10.0, not a row
     * starting at 5.0.
     */
    @Query("SELECT cp FROM CustomPrise cp WHERE cp.equipementId = :equipementId AND cp.qteMin = :qte AND cp.deleteAt IS NULL")
    List<CustomPrise> returCustomPrisesByQte(@Param("equipementId") String equipementId, @Param("qte") Double qte);
    
    /**
     * Derived from the name: the id must match and deleteAt must be null.
     */
    Optional<CustomPrise> findByIdAndDeleteAtIsNull(String id);
}
