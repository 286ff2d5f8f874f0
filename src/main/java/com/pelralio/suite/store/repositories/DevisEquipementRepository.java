/*
 * Reads and removes DevisEquipement rows by their devisId.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.DevisEquipement;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface DevisEquipementRepository extends JpaRepository<DevisEquipement, String> {
    
    /**
     * Filters on devisId only, with no soft-delete condition.
     */
    @Query("SELECT de FROM DevisEquipement de WHERE de.devisId = :devisId")
    java.util.List<DevisEquipement> findAllByDevisId(@Param("devisId") String devisId);
    
    /**
     * Derived delete: Spring Data loads the matching rows and removes each one, so the caller must
     * hold an open transaction.
     */
    void deleteByDevisId(String devisId);
}
