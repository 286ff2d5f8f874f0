/*
 * Queries structures by identity, contact, location, owning business and API object, with most
 * list, page and search queries limited to rows whose deleteAt is null. searchActive does a
 * case-insensitive substring match on name, id or email, and a null or empty q returns every
 * active structure. The linked and unlinked finders split an API object's active structures by
 * whether their ids are in a caller-supplied list, and both leave out one excluded structure.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.Structure;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface StructureRepository extends JpaRepository<Structure, String>, JpaSpecificationExecutor<Structure> {
    
    /**
     * Matches soft-deleted structures too; if more than one row has the name, Spring Data throws
     * rather than choosing.
     */
    Optional<Structure> findByName(String name);
    
    Optional<Structure> findByEmail(String email);
    
    List<Structure> findByBusinessId(String businessId);
    
    Page<Structure> findByBusinessId(String businessId, Pageable pageable);
    
    List<Structure> findByAbonnementId(String abonnementId);

    /** Structures non supprimées. */
    List<Structure> findByDeleteAtIsNull();

    /** Nombre de structures actives (même périmètre que {@link #findByDeleteAtIsNull()}). */
    long countByDeleteAtIsNull();

    Page<Structure> findAllByDeleteAtIsNullOrderByNameAsc(Pageable pageable);

    /** Structures non supprimées d'une API objet. */
    List<Structure> findByApiObjetIdAndDeleteAtIsNull(String apiObjetId);
    
    /**
     * Exact match on pays that includes soft-deleted rows; findByCity works the same way on ville.
     */
    @Query("SELECT s FROM Structure s WHERE s.pays = :pays")
    List<Structure> findByCountry(@Param("pays") String pays);
    
    @Query("SELECT s FROM Structure s WHERE s.ville = :ville")
    List<Structure> findByCity(@Param("ville") String ville);

    /**
     * Counts soft-deleted structures too, so a deleted structure's name or email still reads as
     * taken.
     */
    boolean existsByName(String name);

    boolean existsByEmail(String email);

    /** Recherche sur structures non supprimées (nom, id, email). */
    @Query("SELECT s FROM Structure s\n" +
            "WHERE s.deleteAt IS NULL\n" +
            "  AND (:q IS NULL OR :q = ''\n" +
            "       OR LOWER(s.name) LIKE LOWER(CONCAT('%', :q, '%'))\n" +
            "       OR LOWER(s.id) LIKE LOWER(CONCAT('%', :q, '%'))\n" +
            "       OR LOWER(s.email) LIKE LOWER(CONCAT('%', :q, '%')))\n" +
            "ORDER BY s.name ASC\n")
    Page<Structure> searchActive(@Param("q") String q, Pageable pageable);

    @Query("SELECT s FROM Structure s WHERE s.apiObjetId = :apiObjetId AND s.deleteAt IS NULL")
    Page<Structure> findAllStructure(@Param("apiObjetId") String apiObjetId, Pageable pageable);
    
    /**
     * Keeps the API object's active structures that are neither excludedStructureId nor in
     * linkedStructureIds; with ids A, B and C, A excluded and the list [B], only C is returned.
     * Pass a non-null excludedStructureId, because under SQL null rules a null makes the
     * inequality unknown and no row passes.
     */
    @Query("SELECT s FROM Structure s WHERE s.apiObjetId = :apiObjetId AND s.id != :excludedStructureId AND s.id NOT IN :linkedStructureIds AND s.deleteAt IS NULL")
    Page<Structure> findAllUnlinkedStructures(
        @Param("apiObjetId") String apiObjetId,
        @Param("excludedStructureId") String excludedStructureId,
        @Param("linkedStructureIds") List<String> linkedStructureIds,
        Pageable pageable
    );
    
    /**
     * Mirrors the unlinked query, except that a structure must appear in linkedStructureIds; with
     * the example above it returns only B.
     */
    @Query("SELECT s FROM Structure s WHERE s.apiObjetId = :apiObjetId AND s.id != :excludedStructureId AND s.id IN :linkedStructureIds AND s.deleteAt IS NULL")
    Page<Structure> findAllLinkedStructures(
        @Param("apiObjetId") String apiObjetId,
        @Param("excludedStructureId") String excludedStructureId,
        @Param("linkedStructureIds") List<String> linkedStructureIds,
        Pageable pageable
    );
    /**
     * Returns only listed ids that exist and are not soft-deleted, in no set order; unknown ids
     * are skipped.
     */
    @Query("SELECT s FROM Structure s WHERE s.id IN :ids AND s.deleteAt IS NULL")
    List<Structure> findByIdInAndDeleteAtIsNull(@Param("ids") List<String> ids);
    @Query("SELECT s FROM Structure s WHERE s.apiObjetId = :apiObjetId AND s.id NOT IN :ids AND s.deleteAt IS NULL")
    Page<Structure> findByIdNotInAndDeleteAtIsNullAndApiObjetId(@Param("ids") List<String> ids, @Param("apiObjetId") String apiObjetId, Pageable pageable);
    /**
     * This overload takes no id list and filters only on API object and deleteAt, so it returns
     * the same rows as findAllStructure.
     */
    @Query("SELECT s FROM Structure s WHERE s.apiObjetId = :apiObjetId AND s.deleteAt IS NULL")
    Page<Structure> findByIdNotInAndDeleteAtIsNullAndApiObjetId(@Param("apiObjetId") String apiObjetId, Pageable pageable);
}
