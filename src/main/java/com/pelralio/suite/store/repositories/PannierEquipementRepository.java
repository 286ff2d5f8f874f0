/*
 * Manages the link rows that tie a pannier id to Equipement entities. It can read the linked
 * Equipement objects directly, read the link rows themselves, or remove every link of one pannier
 * with a single bulk statement.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.PannierEquipement;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface PannierEquipementRepository extends JpaRepository<PannierEquipement, String> {

    /**
     * Returns one Equipement per link row, with no DISTINCT, so an equipement linked twice to the
     * same pannier appears twice.
     */
    @Query("SELECT pe.equipement FROM PannierEquipement pe WHERE pe.pannierId = :pannierId")
    List<Equipement> findEquipementsByPannierId(@Param("pannierId") String pannierId);

    /**
     * Runs as a bulk JPQL delete, so entity cascades and lifecycle callbacks are skipped. Link
     * entities already loaded in the persistence context stay there, because the context is not
     * cleared.
     */
    @Modifying
    @Transactional
    @Query("DELETE FROM PannierEquipement pe WHERE pe.pannierId = :pannierId")
    void deleteByPannierId(@Param("pannierId") String pannierId);

    /**
     * Récupère les liens pannier-équipement pour un pannier
     * 
     * @param pannierId L'ID du pannier
     * @return Liste des liens PannierEquipement
     */
    List<PannierEquipement> findByPannierId(String pannierId);
}
