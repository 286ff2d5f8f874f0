package com.pelralio.suite.store.repositories.compta;

import com.pelralio.suite.store.models.compta.ComptaTypeJournal;
import com.pelralio.suite.store.models.compta.TypeJournalConfig;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface TypeJournalConfigRepository extends JpaRepository<TypeJournalConfig, String> {

    Optional<TypeJournalConfig> findByIdAndStructureIdAndDeleteAtIsNull(String id, String structureId);

    /**
     * Journaux non supprimés d'une structure; un filtre null les renvoie tous, sinon il cherche
     * dans le nom sans tenir compte de la casse. Le CAST type le paramètre : null serait sinon
     * envoyé en bytea à PostgreSQL.
     */
    @Query("SELECT j FROM TypeJournalConfig j WHERE j.structureId = :structureId AND j.deleteAt IS NULL "
            + "AND (CAST(:filter AS String) IS NULL "
            + "OR LOWER(j.nom) LIKE LOWER(CONCAT('%', CAST(:filter AS String), '%')))")
    Page<TypeJournalConfig> findByStructureIdAndFilter(@Param("structureId") String structureId,
                                                       @Param("filter") String filter, Pageable pageable);

    List<TypeJournalConfig> findByStructureIdAndDeleteAtIsNullOrderByNomAsc(String structureId);

    List<TypeJournalConfig> findByCategorieAndStructureIdAndDeleteAtIsNullOrderByNomAsc(ComptaTypeJournal categorie,
                                                                                       String structureId);

    List<TypeJournalConfig> findByStructureIdAndActifTrueAndDeleteAtIsNullOrderByNomAsc(String structureId);

    boolean existsByNomIgnoreCaseAndStructureIdAndDeleteAtIsNull(String nom, String structureId);

    boolean existsByNomIgnoreCaseAndStructureIdAndIdNotAndDeleteAtIsNull(String nom, String structureId, String id);

    boolean existsByIdAndStructureIdAndDeleteAtIsNull(String id, String structureId);

    boolean existsByStructureIdAndDeleteAtIsNull(String structureId);
}
