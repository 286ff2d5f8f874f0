/*
 * Reads sales reports (RapportVente) of one structure with a null deleteAt. It supports a window
 * that is open on either side, a window with both bounds required, a lookup by id, and the open
 * reports of one user. A report counts as open while dateFermetureCaisse is null, and open reports
 * are returned with the earliest dateOuvertureCaisse first.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.RapportVente;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface RapportVenteRepository extends JpaRepository<RapportVente, String> {

    /**
     * A null startDate or endDate leaves that side of the window open, so both null returns every
     * report of the structure. The casts give null parameters a type so the IS NULL test works.
     */
    @Query("SELECT r FROM RapportVente r WHERE r.structureId = :structureId AND r.deleteAt IS NULL AND " +
            "(cast(:startDate as offsetdatetime)  IS NULL OR r.createAt >= cast(:startDate as offsetdatetime) ) AND " +
            "(cast(:endDate as offsetdatetime) IS NULL OR r.createAt <= cast(:endDate as offsetdatetime) )")
    Page<RapportVente> findAllRapportVentes(
        @Param("structureId") String structureId,
        @Param("filter") String filter,
        @Param("startDate") OffsetDateTime startDate,
        @Param("endDate") OffsetDateTime endDate,
        Pageable pageable);

    /**
     * Both bounds are required and both are included. The parameter order is startDate, endDate,
     * structureId.
     */
    @Query("SELECT r FROM RapportVente r WHERE r.structureId = :structureId AND r.deleteAt IS NULL AND r.createAt BETWEEN cast(:startDate as offsetdatetime)  AND cast(:endDate as offsetdatetime) ")
    Page<RapportVente> findAllRapportVentesByCreateDateBetween(
        @Param("startDate") OffsetDateTime startDate,
        @Param("endDate") OffsetDateTime endDate,
        @Param("structureId") String structureId,
        Pageable pageable);

    /**
     * Returns an empty Optional for an unknown id or for a row whose deleteAt is set.
     */
    Optional<RapportVente> findByIdAndDeleteAtIsNull(String id);
    
    /**
     * Trouve tous les rapports de vente ouverts pour un utilisateur
     * @param userId L'identifiant de l'utilisateur
     * @param structureId L'identifiant de la structure
     * @return Liste des rapports de vente ouverts
     */
    @Query("SELECT r FROM RapportVente r WHERE r.userId = :userId AND r.structureId = :structureId " +
           "AND r.deleteAt IS NULL AND r.dateFermetureCaisse IS NULL " +
           "ORDER BY r.dateOuvertureCaisse ASC")
    List<RapportVente> findRapportsVenteOuvertsByUserId(
        @Param("userId") String userId,
        @Param("structureId") String structureId);
}
