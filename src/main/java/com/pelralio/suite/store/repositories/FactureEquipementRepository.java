/*
 * Reads and removes FactureEquipement rows by facture or by equipement. It also totals
 * qteSelectionne per client by joining each row to its Facture; only rows where neither side is
 * soft-deleted count, and the total is 0 when none match.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.FactureEquipement;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface FactureEquipementRepository extends JpaRepository<FactureEquipement, String> {
    
    /**
     * No deleteAt condition here, unlike the sum query.
     */
    @Query("SELECT fe FROM FactureEquipement fe WHERE fe.factureId = :factureId")
    java.util.List<FactureEquipement> findAllByFactureId(@Param("factureId") String factureId);
    
    /**
     * Derived delete: Spring Data fetches the matching rows and removes them one by one inside the
     * caller's transaction.
     */
    void deleteByFactureId(String factureId);
    
    /**
     * Removes every row for the equipement across all factures, in the same way.
     */
    void deleteByEquipementId(String equipementId);
    
    // Sum quantity selected for a specific client
    @Query("SELECT COALESCE(SUM(fe.qteSelectionne), 0) FROM FactureEquipement fe, Facture f WHERE fe.factureId = f.id AND f.clientId = :clientId AND f.structureId = :structureId AND f.deleteAt IS NULL AND fe.deleteAt IS NULL")
    Double sumQteSelectionneByClientIdAndStructureId(@Param("clientId") String clientId, @Param("structureId") String structureId);
}
