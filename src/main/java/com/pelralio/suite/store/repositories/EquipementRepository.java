/*
 * Reads and updates equipment records. A type column sorts them into PRODUIT, SERVICE and FORFAITS
 * rows, each owned by a structure and soft-deleted by setting a delete_at timestamp. Reads come in
 * three kinds: queries derived from method names, JPQL over the entity, and native SQL built on
 * PostgreSQL array operators (ANY, unnest, &&, array_length, text[] casts), so the native ones
 * only run on PostgreSQL. Each paged native search pairs its select with a count query that
 * repeats the same WHERE clause; if the two differ, page totals stop matching the rows returned.
 * Most bulk updates write straight to the tables and clear the persistence context afterward, so
 * entities loaded before them must be reloaded.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.Equipement;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Spring Data builds the implementation from these signatures, and the entity key is a String id.
 * Most reads treat a row as live only while delete_at is null and add that condition themselves,
 * but the lookups by name, by department, by id list within a structure and by ordered ids do not.
 * Text filters treat null and '' alike as no filter. Otherwise they run a case-insensitive
 * substring test in which % and _ are not escaped, so they act as LIKE wildcards: 'a_c' also
 * matches 'abc'. Array filters treat a null array or an empty one, where array_length gives NULL,
 * as no restriction.
 */
@Repository
public interface EquipementRepository extends JpaRepository<Equipement, String> {

        // ========== Récupérer tous les équipements non supprimés d'une structure
        // ==========
        List<Equipement> findByStructureIdAndDeleteAtIsNull(String structureId);

        /**
         * Looks up an item by primary key among live rows only. An id whose row has delete_at set
         * gives an empty Optional even though the row exists; the inherited findById still reaches
         * such rows. No structure is checked, so an item of any structure is returned.
         */
        Optional<Equipement> findByIdAndDeleteAtIsNull(String id);

        /**
         * Applies the same live lookup scoped to one structure, so an id that belongs to another
         * structure yields empty instead of that structure's item. The condition is derived from
         * the method name. findByIdAndStructureId further down writes the same three conditions in
         * JPQL, so both return the same rows.
         */
        Optional<Equipement> findByIdAndStructureIdAndDeleteAtIsNull(
                        String id, String structureId);

        /**
         * Récupérer tous les équipements non supprimés d'une structure
         */
        @Query("SELECT e FROM Equipement e WHERE e.structureId = :structureId AND e.deleteAt IS NULL")
        List<Equipement> findAllActiveByStructureId(
                        @Param("structureId") String structureId);


        /**
         * Récupérer les IDs (String) des équipements modifiés depuis une date
         */
        @Query("SELECT e.id FROM Equipement e WHERE e.structureId = :structureId " +
                        "AND e.deleteAt IS NULL " +
                        "AND e.updateAt > :since")
        List<String> findIdsByStructureIdAndUpdateAtAfter(
                        @Param("structureId") String structureId,
                        @Param("since") OffsetDateTime since);

        /**
         * Récupérer les équipements actifs par IDs (String)
         */
        @Query("SELECT e FROM Equipement e WHERE e.id IN :ids AND e.deleteAt IS NULL")
        List<Equipement> findAllByIdInAndDeleteAtIsNull(
                        @Param("ids") List<String> ids);

        /**
         * Vérifier l'existence d'un équipement actif par son ID
         */
        boolean existsByIdAndDeleteAtIsNull(String id);

        // ========== Récupérer un équipement par id et structure
        // ==========
        @Query("SELECT e FROM Equipement e WHERE e.id = :id AND e.structureId = :structureId AND e.deleteAt IS NULL")
        Optional<Equipement> findByIdAndStructureId(
                        @Param("id") String id,
                        @Param("structureId") String structureId);

        /**
         * Retrouver un équipement par sourceId et structureId (non supprimé)
         */
        @Query("SELECT e FROM Equipement e " +
                        "WHERE e.structureId = :structureId " +
                        "AND e.sourceId = :sourceId " +
                        "AND e.deleteAt IS NULL")
        Optional<Equipement> findByStructureIdAndSourceId(
                        @Param("structureId") String structureId,
                        @Param("sourceId") String sourceId);

        /**
         * Returns live items carrying this category id from every structure, since no structure
         * condition is applied. Unlike the typed searches there is no equipement_type condition,
         * so products, services and packages all come back, and with no ORDER BY their order is
         * whatever the database returns.
         */
        @Query("SELECT e FROM Equipement e WHERE e.categoryId = :categoryId AND e.deleteAt IS NULL")
        List<Equipement> findByCategoryIdAndDeleteAtIsNull(@Param("categoryId") String categoryId);

        /**
         * Returns live products with the given apiObjetId that sit in any of the listed
         * structures, so one call can return several rows, including more than one per structure,
         * because nothing here enforces uniqueness. Only rows whose type is PRODUIT pass. The
         * structure list is bound as a single IN parameter, so its elements expand into the
         * placeholders of the generated SQL.
         */
        @Query("""
                            SELECT e
                            FROM Equipement e
                            WHERE e.apiObjetId = :apiObjetId
                            AND e.structureId IN :structureIds
                            AND e.equipementType = PRODUIT
                            AND e.deleteAt IS NULL
                        """)
        List<Equipement> findAllByApiObjetIdAndStructureIds(
                        @Param("apiObjetId") String apiObjetId,
                        @Param("structureIds") List<String> structureIds);

        /**
         * Returns every live product of the listed structures with no filter, limit or paging, so
         * the result grows with the combined catalogue of all those structures. Services and
         * packages are left out by the PRODUIT condition. There is no ORDER BY, so callers must
         * sort if order matters.
         */
        @Query("""
                            SELECT e
                            FROM Equipement e
                            WHERE e.structureId IN :structureIds
                            AND e.equipementType = PRODUIT
                            AND e.deleteAt IS NULL
                        """)
        List<Equipement> findAllByStructureIds(
                        @Param("structureIds") List<String> structureIds);

        @Query("""
                            SELECT e
                            FROM Equipement e
                            WHERE e.apiObjetId = :apiObjetId
                            AND e.structureId IN :structureIds
                            AND e.sourceId IN :sourceIds
                            AND e.deleteAt IS NULL
                        """)
        List<Equipement> findAllByApiObjetIdAndStructureIdsAndSourceIds(
                        String apiObjetId,
                        List<String> structureIds,
                        Set<String> sourceIds);

        /**
         * Récupérer tous les équipements pour liason (LIAISON avec filtrage et
         * pagination)
         * Exclut les équipements qui ont un source_id existant dans la structure
         * demandée
         * Exemple: si structureId = "A" et otherStructureId = "B", on exclut les
         * équipements
         * de A qui ont un source_id existant dans B
         */
        @Query(value = "SELECT e.* FROM equipement e " +
                        "WHERE e.structure_id = :structureId " +
                        "AND e.delete_at IS NULL " +
                        "AND NOT EXISTS ( " +
                        "    SELECT 1 FROM equipement e1 " +
                        "    WHERE e.source_id = e1.source_id " +
                        "    AND e1.structure_id = :otherStructureId " +
                        "    AND e1.delete_at IS NULL" +
                        ") " +
                        "AND (:filter IS NULL OR :filter = '' OR " +
                        "     LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.sub_category) LIKE LOWER(CONCAT('%', :filter, '%'))) ", countQuery = "SELECT COUNT(*) FROM equipement e "
                                        + "WHERE e.structure_id = :structureId "
                                        + "AND e.delete_at IS NULL "
                                        + "AND NOT EXISTS ( "
                                        + "    SELECT 1 FROM equipement e1 "
                                        + "    WHERE e.source_id = e1.source_id "
                                        + "    AND e1.structure_id = :otherStructureId "
                                        + "    AND e1.delete_at IS NULL"
                                        + ") "
                                        + "AND (:filter IS NULL OR :filter = '' OR "
                                        + "     LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR "
                                        + "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR "
                                        + "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%')) OR "
                                        + "     LOWER(e.sub_category) LIKE LOWER(CONCAT('%', :filter, '%')))", nativeQuery = true)
        Page<Equipement> findAllEquipementsLiason(
                        @Param("structureId") String structureId,
                        @Param("otherStructureId") String otherStructureId,
                        @Param("filter") String filter,
                        Pageable pageable);

        /**
         * Récupérer tous les produits par liste d'IDs avec filtrage et
         * pagination
         */
        @Query(value = "SELECT e.* FROM equipement e " +
                        "WHERE e.id = ANY(CAST(:ids AS text[])) " +
                        "AND e.delete_at IS NULL " +
                        "AND e.equipement_type = 'PRODUIT' " +
                        "AND (:filter IS NULL OR :filter = '' OR " +
                        "     LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.trock_name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.sub_category) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.code_n_p_i_u) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.numero_de_lot) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.category) LIKE LOWER(CONCAT('%', :filter, '%'))) ", countQuery = "SELECT COUNT(*) FROM equipement e "
                                        + "WHERE e.id = ANY(CAST(:ids AS text[])) "
                                        + "AND e.delete_at IS NULL "
                                        + "AND e.equipement_type = 'PRODUIT' "
                                        + "AND (:filter IS NULL OR :filter = '' OR "
                                        + "     LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR "
                                        + "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR "
                                        + "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%')) OR "
                                        + "     LOWER(e.trock_name) LIKE LOWER(CONCAT('%', :filter, '%')) OR "
                                        + "     LOWER(e.sub_category) LIKE LOWER(CONCAT('%', :filter, '%')) OR "
                                        + "     LOWER(e.code_n_p_i_u) LIKE LOWER(CONCAT('%', :filter, '%')) OR "
                                        + "     LOWER(e.numero_de_lot) LIKE LOWER(CONCAT('%', :filter, '%')) OR "
                                        + "     LOWER(e.category) LIKE LOWER(CONCAT('%', :filter, '%')))", nativeQuery = true)
        Page<Equipement> findByListIdWithFilter(
                        @Param("ids") String[] ids,
                        @Param("filter") String filter,
                        Pageable pageable);

        /**
         * Récupérer les équipements d'une structure par liste d'IDs avec filtrage et
         * pagination
         */
        @Query(value = "SELECT e.* FROM equipement e " +
                        "WHERE e.id = ANY(CAST(:ids AS text[])) " +
                        "AND e.delete_at IS NULL " +
                        "AND e.structure_id = :structureId " +
                        "AND (:filter IS NULL OR :filter = '' OR " +
                        "     LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.trock_name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.sub_category) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.code_n_p_i_u) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.numero_de_lot) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.category) LIKE LOWER(CONCAT('%', :filter, '%'))) ", countQuery = "SELECT COUNT(*) FROM equipement e "
                                        + "WHERE e.id = ANY(CAST(:ids AS text[])) "
                                        + "AND e.delete_at IS NULL "
                                        + "AND e.structure_id = :structureId "
                                        + "AND (:filter IS NULL OR :filter = '' OR "
                                        + "     LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR "
                                        + "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR "
                                        + "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%')) OR "
                                        + "     LOWER(e.trock_name) LIKE LOWER(CONCAT('%', :filter, '%')) OR "
                                        + "     LOWER(e.sub_category) LIKE LOWER(CONCAT('%', :filter, '%')) OR "
                                        + "     LOWER(e.code_n_p_i_u) LIKE LOWER(CONCAT('%', :filter, '%')) OR "
                                        + "     LOWER(e.numero_de_lot) LIKE LOWER(CONCAT('%', :filter, '%')) OR "
                                        + "     LOWER(e.category) LIKE LOWER(CONCAT('%', :filter, '%')))", nativeQuery = true)
        Page<Equipement> findByListIdAndStructureIdWithFilter(
                        @Param("ids") String[] ids,
                        @Param("filter") String filter,
                        Pageable pageable,
                        @Param("structureId") String structureId);

        /**
         * Sale search. Department visibility works like this: a user with no department sees only
         * items whose departement_list is null or empty. A user with departments sees those
         * unrestricted items plus any item sharing at least one department with arrayDeptIds.
         * array_length returns NULL on an empty array, not 0, which is why both checks appear. The
         * filter matches rows three ways: a substring match, a trigram similarity(...) above
         * similarityThreshold, or a levenshtein distance within levenshteinThreshold. Both
         * similarity and levenshtein require the pg_trgm and fuzzystrmatch extensions in the
         * database. Rows are ranked by the better of similarity and 1/(1+distance). For example,
         * distance 1 scores 0.5 and an exact match scores 1.0; ties then fall back to name order.
         * When there is no filter, every rank is 0, so the order is purely by name. The results
         * are wrapped in a subquery so that ORDER BY can use sub.name on the filtered set. LIMIT
         * and OFFSET select one page, and no Page is built.
         */
        @Query(value = "SELECT * FROM (" +
                        "     SELECT e.*" +
                        "     FROM equipement e" +
                        "     WHERE e.structure_id = :structureId" +
                        "     AND (" +
                        "             (:userHasNoDepartement = true AND (e.departement_list IS NULL OR array_length(e.departement_list, 1) IS NULL OR array_length(e.departement_list, 1) = 0))"
                        +
                        "             OR (:userHasNoDepartement = false AND (" +
                        "                     e.departement_list IS NULL OR " +
                        "                     array_length(e.departement_list, 1) IS NULL OR " +
                        "                     array_length(e.departement_list, 1) = 0 OR " +
                        "                     EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:arrayDeptIds AS text[])))"
                        +
                        "             ))" +
                        "         )" +
                        "     AND e.delete_at IS NULL" +
                        "     AND (:filter IS NULL OR :filter = '' OR (" +
                        "            LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%'))" +
                        "             OR similarity(LOWER(e.name), LOWER(:filter)) > CAST(:similarityThreshold AS float)"
                        +
                        "             OR levenshtein(LOWER(e.name), LOWER(:filter)) <= CAST(:levenshteinThreshold AS int)"
                        +
                        "         ))" +
                        "     AND (:categoryId IS NULL OR :categoryId = '' OR e.category_id = :categoryId)" +
                        "     AND (:codeBar IS NULL OR :codeBar = '' OR LOWER(e.code_bar) = LOWER(:codeBar))" +
                        " ) sub " +
                        "ORDER BY " +
                        "    CASE WHEN :filter IS NULL OR :filter = '' THEN 0 ELSE " +
                        "        GREATEST(" +
                        "            similarity(LOWER(sub.name), LOWER(:filter))," +
                        "            1.0 / (1.0 + levenshtein(LOWER(sub.name), LOWER(:filter)))" +
                        "        )" +
                        "    END DESC," +
                        "    sub.name ASC " +
                        "LIMIT :limit OFFSET :offset" , nativeQuery = true)
        List<Equipement> findAllEquipementsVente(
                        @Param("structureId") String structureId,
                        @Param("userHasNoDepartement") boolean userHasNoDepartement,
                        @Param("arrayDeptIds") String[] arrayDeptIds,
                        @Param("filter") String filter,
                        @Param("categoryId") String categoryId,
                        @Param("codeBar") String codeBar,
                        @Param("similarityThreshold") double similarityThreshold,
                        @Param("levenshteinThreshold") int levenshteinThreshold,
                        @Param("limit") int limit,
                        @Param("offset") long offset);

        /**
         * Looks up a barcode for sale using the same department visibility rule as the sale search
         * above, but with an exact case-insensitive barcode match instead of fuzzy name matching,
         * and with no category condition. A null codeBar makes the equality NULL and matches
         * nothing, while '' matches only rows whose code_bar is itself empty. LIMIT caps the rows,
         * and with no ORDER BY the rows kept when more than limit match are whichever come first.
         * Example: userHasNoDepartement false with arrayDeptIds ['d1'] returns items whose list is
         * null or empty, or contains d1.
         */
        @Query(value = "SELECT e.* FROM equipement e " +
                        "WHERE e.structure_id = :structureId " +
                        "AND e.delete_at IS NULL " +
                        "AND LOWER(e.code_bar) = LOWER(:codeBar) " +
                        "AND (" +
                        "         (:userHasNoDepartement = true AND (e.departement_list IS NULL OR array_length(e.departement_list, 1) IS NULL OR array_length(e.departement_list, 1) = 0))"
                        +
                        "         OR (:userHasNoDepartement = false AND (" +
                        "                 e.departement_list IS NULL OR " +
                        "                 array_length(e.departement_list, 1) IS NULL OR " +
                        "                 array_length(e.departement_list, 1) = 0 OR " +
                        "                 EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:arrayDeptIds AS text[])))"
                        +
                        "         ))" +
                        "     ) " +
                        "LIMIT :limit" , nativeQuery = true)
        List<Equipement> findAllEquipementsVenteCodeBar(
                        @Param("structureId") String structureId,
                        @Param("userHasNoDepartement") boolean userHasNoDepartement,
                        @Param("arrayDeptIds") String[] arrayDeptIds,
                        @Param("codeBar") String codeBar,
                        @Param("limit") int limit);


        /**
         * Récupérer tous les équipements par structure avec filtre générique et pagination
         */
        @Query(value = "SELECT e.* FROM equipement e " + 
                        "WHERE e.structure_id = :structureId " + 
                        "AND e.delete_at IS NULL " + 
                        "AND e.equipement_type IN ('PRODUIT', 'FORFAITS') " + 
                        "AND " + 
                        "(:filter IS NULL OR :filter = '' OR " + 
                        "     LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " + 
                        "     LOWER(e.trock_name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " + 
                        "     LOWER(e.sub_category) LIKE LOWER(CONCAT('%', :filter, '%')) OR " + 
                        "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " + 
                        "     LOWER(e.code_n_p_i_u) LIKE LOWER(CONCAT('%', :filter, '%')) OR " + 
                        "     LOWER(e.numero_de_lot) LIKE LOWER(CONCAT('%', :filter, '%')) OR " + 
                        "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%')) OR " + 
                        "     LOWER(e.category) LIKE LOWER(CONCAT('%', :filter, '%'))) " + 
                        "ORDER BY name ASC", countQuery =  "SELECT COUNT(*) FROM equipement e " +
                        "WHERE e.structure_id = :structureId " +
                        "AND e.delete_at IS NULL " +
                        "AND e.equipement_type IN ('PRODUIT', 'FORFAITS') " +
                        "AND " +
                        "(:filter IS NULL OR :filter = '' OR " +
                        "     LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.trock_name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.sub_category) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.code_n_p_i_u) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.numero_de_lot) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.category) LIKE LOWER(CONCAT('%', :filter, '%')))", nativeQuery = true)
        Page<Equipement> findAllEquipementsByStructureId(
                        @Param("structureId") String structureId,
                        @Param("filter") String filter,
                        Pageable pageable);


        /**
         * Récupérer les équipements par structure et fournisseurs avec filtre générique et pagination
         */
        @Query(value = "SELECT e.* FROM equipement e " + 
                        "WHERE e.structure_id = :structureId " +
                        "AND e.delete_at IS NULL " +
                        "AND e.equipement_type IN ('PRODUIT', 'FORFAITS')" +
                        "AND (e.fourniseur_id = :fournisseurId OR e.fourniseur_id IS NULL OR e.fourniseur_id = '')" +
                        "AND (:filter IS NULL OR :filter = '' OR " +
                        "     LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.trock_name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.sub_category) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.code_n_p_i_u) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.numero_de_lot) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.category) LIKE LOWER(CONCAT('%', :filter, '%'))) " +
                        "ORDER BY name ASC", countQuery =  "SELECT COUNT(*) FROM equipement e " +
                        "WHERE e.structure_id = :structureId " +
                        "AND e.delete_at IS NULL " +
                        "AND e.equipement_type IN ('PRODUIT', 'FORFAITS') " +
                        "AND (e.fourniseur_id = :fournisseurId OR e.fourniseur_id IS NULL OR e.fourniseur_id = '') " +
                        "AND (:filter IS NULL OR :filter = '' OR " +
                        "     LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.trock_name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.sub_category) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.code_n_p_i_u) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.numero_de_lot) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.category) LIKE LOWER(CONCAT('%', :filter, '%')))", nativeQuery = true)
        Page<Equipement> findAllEquipementsByStructureIdAndFournisseurId(
                        @Param("structureId") String structureId,
                        @Param("fournisseurId") String fournisseurId,
                        @Param("filter") String filter,
                        Pageable pageable);

        /**
         * Runs the supplier search narrowed to departments. A row passes when its supplier equals
         * fournisseurId or is unset (null or ''), and, when arrayDeptIds has entries, its
         * departement_list shares at least one of them through the && overlap operator. A null
         * array or an empty one lifts the department condition. A row whose departement_list is
         * null makes && yield NULL, so it is excluded whenever departments are given, unlike the
         * sale search, which shows such rows. The select and count query must keep identical
         * conditions so the Page total matches.
         */
        @Query(value = "SELECT e.* FROM equipement e " + 
                        "WHERE e.structure_id = :structureId " +
                        "AND e.delete_at IS NULL " +
                        "AND e.equipement_type IN ('PRODUIT', 'FORFAITS') " +
                        "AND (e.fourniseur_id = :fournisseurId OR e.fourniseur_id IS NULL OR e.fourniseur_id = '') " +
                        "AND (" +
                        "    :arrayDeptIds IS NULL " +
                        "    OR array_length(CAST(:arrayDeptIds AS text[]), 1) IS NULL" +
                        "    OR e.departement_list && CAST(:arrayDeptIds AS text[])" +
                        ") " +
                        "AND (:filter IS NULL OR :filter = '' OR " +
                        "     LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.trock_name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.sub_category) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.code_n_p_i_u) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.numero_de_lot) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.category) LIKE LOWER(CONCAT('%', :filter, '%'))) " +
                        "ORDER BY name ASC", countQuery =  "SELECT COUNT(*) FROM equipement e " +
                        "WHERE e.structure_id = :structureId " +
                        "AND e.delete_at IS NULL " +
                        "AND e.equipement_type IN ('PRODUIT', 'FORFAITS') " +
                        "AND (e.fourniseur_id = :fournisseurId OR e.fourniseur_id IS NULL OR e.fourniseur_id = '') " +
                        "AND (" +
                        "    :arrayDeptIds IS NULL " +
                        "    OR array_length(CAST(:arrayDeptIds AS text[]), 1) IS NULL" +
                        "    OR e.departement_list && CAST(:arrayDeptIds AS text[])" +
                        ") " +
                        "AND (:filter IS NULL OR :filter = '' OR " +
                        "     LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.trock_name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.sub_category) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.code_n_p_i_u) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.numero_de_lot) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.category) LIKE LOWER(CONCAT('%', :filter, '%')))", nativeQuery = true)
        Page<Equipement> findAllEquipementsByStructureIdAndFournisseurIdAndDepartementsId(
                        @Param("structureId") String structureId,
                        @Param("fournisseurId") String fournisseurId,
                        @Param("arrayDeptIds") String[] arrayDeptIds,
                        @Param("filter") String filter,
                        Pageable pageable);

        /**
         * Récupérer tous les équipements approvissionnement avec filtre générique et pagination
         */
        @Query(value = "SELECT e.* FROM equipement e " + 
                        "WHERE e.structure_id = :structureId " + 
                        "AND e.delete_at IS NULL " + 
                        "AND e.equipement_type = 'PRODUIT' " + 
                        "AND " + 
                        "(:filter IS NULL OR :filter = '' OR " + 
                        "     LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " + 
                        "     LOWER(e.trock_name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " + 
                        "     LOWER(e.sub_category) LIKE LOWER(CONCAT('%', :filter, '%')) OR " + 
                        "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " + 
                        "     LOWER(e.code_n_p_i_u) LIKE LOWER(CONCAT('%', :filter, '%')) OR " + 
                        "     LOWER(e.numero_de_lot) LIKE LOWER(CONCAT('%', :filter, '%')) OR " + 
                        "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%')) OR " + 
                        "     LOWER(e.category) LIKE LOWER(CONCAT('%', :filter, '%')))", countQuery =  "SELECT COUNT(*) FROM equipement e " + 
                        "WHERE e.structure_id = :structureId " + 
                        "AND e.delete_at IS NULL " + 
                        "AND e.equipement_type = 'PRODUIT' " + 
                        "AND " + 
                        "(:filter IS NULL OR :filter = '' OR " + 
                        "     LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " + 
                        "     LOWER(e.trock_name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " + 
                        "     LOWER(e.sub_category) LIKE LOWER(CONCAT('%', :filter, '%')) OR " + 
                        "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " + 
                        "     LOWER(e.code_n_p_i_u) LIKE LOWER(CONCAT('%', :filter, '%')) OR " + 
                        "     LOWER(e.numero_de_lot) LIKE LOWER(CONCAT('%', :filter, '%')) OR " + 
                        "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%')) OR " + 
                        "     LOWER(e.category) LIKE LOWER(CONCAT('%', :filter, '%')))", nativeQuery = true)
        Page<Equipement> findAllEquipementsApprovissionnement(
                        @Param("structureId") String structureId,
                        @Param("filter") String filter,
                        Pageable pageable);

        /**
         * Récupérer tous les équipements avancés avec filtre générique et pagination
         * Filtrage multi-valeurs par catégories, départements et fournisseurs
         */
        @Query(value = "SELECT e.* FROM equipement e " +
                        "WHERE e.structure_id = :structureId " +
                        "AND e.delete_at IS NULL " +
                        "AND e.equipement_type = 'PRODUIT' " +
                        "AND (:filter IS NULL OR :filter = '' OR " +
                        "     LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.trock_name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.sub_category) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.code_n_p_i_u) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.numero_de_lot) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.category) LIKE LOWER(CONCAT('%', :filter, '%'))) " +
                        "AND (:categoryIds IS NULL OR array_length(:categoryIds, 1) IS NULL OR e.category_id = ANY(CAST(:categoryIds AS text[]))) "
                        +
                        "AND (:departementIds IS NULL OR array_length(:departementIds, 1) IS NULL OR " +
                        "     EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:departementIds AS text[])))) "
                        +
                        "AND (:fourniseurIds IS NULL OR array_length(:fourniseurIds, 1) IS NULL OR e.fourniseur_id = ANY(CAST(:fourniseurIds AS text[])))" , countQuery = "SELECT COUNT(*) FROM equipement e "
                                        + "WHERE e.structure_id = :structureId "
                                        + "AND e.delete_at IS NULL "
                                        + "AND e.equipement_type = 'PRODUIT' "
                                        + "AND (:filter IS NULL OR :filter = '' OR "
                                        + "     LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR "
                                        + "     LOWER(e.trock_name) LIKE LOWER(CONCAT('%', :filter, '%')) OR "
                                        + "     LOWER(e.sub_category) LIKE LOWER(CONCAT('%', :filter, '%')) OR "
                                        + "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR "
                                        + "     LOWER(e.code_n_p_i_u) LIKE LOWER(CONCAT('%', :filter, '%')) OR "
                                        + "     LOWER(e.numero_de_lot) LIKE LOWER(CONCAT('%', :filter, '%')) OR "
                                        + "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%')) OR "
                                        + "     LOWER(e.category) LIKE LOWER(CONCAT('%', :filter, '%'))) "
                                        + "AND (:categoryIds IS NULL OR array_length(:categoryIds, 1) IS NULL OR e.category_id = ANY(CAST(:categoryIds AS text[]))) "
                                        + "AND (:departementIds IS NULL OR array_length(:departementIds, 1) IS NULL OR "
                                        + "     EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:departementIds AS text[])))) "
                                        + "AND (:fourniseurIds IS NULL OR array_length(:fourniseurIds, 1) IS NULL OR e.fourniseur_id = ANY(CAST(:fourniseurIds AS text[])))" , nativeQuery = true)
        Page<Equipement> findAllEquipementsAdvanced(
                        @Param("structureId") String structureId,
                        @Param("filter") String filter,
                        @Param("categoryIds") String[] categoryIds,
                        @Param("departementIds") String[] departementIds,
                        @Param("fourniseurIds") String[] fourniseurIds,
                        Pageable pageable);

        /**
         * Récupérer tous les équipements magasin avec filtre générique et pagination
         * Filtrage multi-valeurs par catégories, départements et fournisseurs
         */
        @Query(value = "SELECT e.* FROM equipement e " +
                        "WHERE e.equipement_type = 'PRODUIT' " +
                        "AND e.structure_id = :structureId " +
                        "AND e.delete_at IS NULL " +
                        "AND (:filter IS NULL OR :filter = '' OR " +
                        "     LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.trock_name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.sub_category) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.code_n_p_i_u) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.numero_de_lot) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.category) LIKE LOWER(CONCAT('%', :filter, '%'))) " +
                        "AND (:categoryIds IS NULL OR array_length(:categoryIds, 1) IS NULL OR e.category_id = ANY(CAST(:categoryIds AS text[]))) "
                        +
                        "AND (:departementIds IS NULL OR array_length(:departementIds, 1) IS NULL OR " +
                        "     EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:departementIds AS text[])))) "
                        +
                        "AND (:fourniseurIds IS NULL OR array_length(:fourniseurIds, 1) IS NULL OR e.fourniseur_id = ANY(CAST(:fourniseurIds AS text[])))", countQuery = "SELECT COUNT(*) FROM equipement e "
                                        +
                                        "WHERE e.equipement_type = 'PRODUIT' " +
                                        "AND e.structure_id = :structureId " +
                                        "AND e.delete_at IS NULL " +
                                        "AND (:filter IS NULL OR :filter = '' OR " +
                                        "     LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                                        "     LOWER(e.trock_name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                                        "     LOWER(e.sub_category) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                                        "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                                        "     LOWER(e.code_n_p_i_u) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                                        "     LOWER(e.numero_de_lot) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                                        "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                                        "     LOWER(e.category) LIKE LOWER(CONCAT('%', :filter, '%'))) " +
                                        "AND (:categoryIds IS NULL OR array_length(:categoryIds, 1) IS NULL OR e.category_id = ANY(CAST(:categoryIds AS text[]))) "
                                        +
                                        "AND (:departementIds IS NULL OR array_length(:departementIds, 1) IS NULL OR " +
                                        "     EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:departementIds AS text[])))) "
                                        +
                                        "AND (:fourniseurIds IS NULL OR array_length(:fourniseurIds, 1) IS NULL OR e.fourniseur_id = ANY(CAST(:fourniseurIds AS text[])))", nativeQuery = true)
        Page<Equipement> findAllEquipementsMagasinAdvanced(
                        @Param("structureId") String structureId,
                        @Param("filter") String filter,
                        @Param("categoryIds") String[] categoryIds,
                        @Param("departementIds") String[] departementIds,
                        @Param("fourniseurIds") String[] fourniseurIds,
                        Pageable pageable);

        /*
         * ========== SERVICES ==========
         */

        /**
         * Récupérer tous les services par structure et départements avec pagination
         */
        @Query(value = "SELECT e.* FROM equipement e " + 
                        "WHERE e.equipement_type = 'SERVICE' " + 
                        "AND e.structure_id = :structureId " + 
                        "AND e.delete_at IS NULL " + 
                        "AND (:departementIds IS NULL OR array_length(:departementIds, 1) IS NULL OR " + 
                        "EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept " + 
                        "WHERE dept = ANY(CAST(:departementIds AS text[])))) " , countQuery = "SELECT COUNT(*) FROM equipement e " +
                        "WHERE e.equipement_type = 'SERVICE' " +
                        "AND e.structure_id = :structureId " +
                        "AND e.delete_at IS NULL " + 
                        "AND (:departementIds IS NULL OR array_length(:departementIds, 1) IS NULL OR " + 
                        "EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept " + 
                        "WHERE dept = ANY(CAST(:departementIds AS text[])))) " , nativeQuery = true)
        Page<Equipement> findAllServicesByStructureIdAndDepartementIds(
                        @Param("structureId") String structureId,
                        @Param("departementIds") String[] departementIds,
                        Pageable pageable);

        /**
         * Récupérer tous les services avec filtre avancé et pagination
         * Filtrage multi-valeurs par catégories, départements, fournisseurs et types de durée
         */
        @Query(value = "SELECT e.* FROM equipement e " + 
                        "WHERE e.equipement_type = 'SERVICE' " + 
                        "AND e.structure_id = :structureId " + 
                        "AND e.delete_at IS NULL " + 
                        "AND (:filter IS NULL OR :filter = '' OR " + 
                        "     LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " + 
                        "     LOWER(e.trock_name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " + 
                        "     LOWER(e.sub_category) LIKE LOWER(CONCAT('%', :filter, '%')) OR " + 
                        "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " + 
                        "     LOWER(e.code_n_p_i_u) LIKE LOWER(CONCAT('%', :filter, '%')) OR " + 
                        "     LOWER(e.numero_de_lot) LIKE LOWER(CONCAT('%', :filter, '%')) OR " + 
                        "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%')) OR " + 
                        "     LOWER(e.category) LIKE LOWER(CONCAT('%', :filter, '%'))) " + 
                        "AND (:categoryIds IS NULL OR array_length(:categoryIds, 1) IS NULL OR e.category_id = ANY(CAST(:categoryIds AS text[]))) " +
                        "AND (:departementIds IS NULL OR array_length(:departementIds, 1) IS NULL OR " +
                        "     EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:departementIds AS text[])))) " +
                        "AND (:fourniseurIds IS NULL OR array_length(:fourniseurIds, 1) IS NULL OR e.fourniseur_id = ANY(CAST(:fourniseurIds AS text[]))) " +
                        "AND (:serviceRangeTypes IS NULL OR array_length(:serviceRangeTypes, 1) IS NULL OR e.service_range_type = ANY(CAST(:serviceRangeTypes AS text[]))) ", countQuery = "SELECT COUNT(*) FROM equipement e "
                                        + "WHERE e.equipement_type = 'SERVICE' "
                                        + "AND e.structure_id = :structureId "
                                        + "AND e.delete_at IS NULL "
                                        + "AND (:filter IS NULL OR :filter = '' OR "
                                        + "     LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR "
                                        + "     LOWER(e.trock_name) LIKE LOWER(CONCAT('%', :filter, '%')) OR "
                                        + "     LOWER(e.sub_category) LIKE LOWER(CONCAT('%', :filter, '%')) OR "
                                        + "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR "
                                        + "     LOWER(e.code_n_p_i_u) LIKE LOWER(CONCAT('%', :filter, '%')) OR "
                                        + "     LOWER(e.numero_de_lot) LIKE LOWER(CONCAT('%', :filter, '%')) OR "
                                        + "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%')) OR "
                                        + "     LOWER(e.category) LIKE LOWER(CONCAT('%', :filter, '%'))) "
                                        + "AND (:categoryIds IS NULL OR array_length(:categoryIds, 1) IS NULL OR e.category_id = ANY(CAST(:categoryIds AS text[]))) "
                                        + "AND (:departementIds IS NULL OR array_length(:departementIds, 1) IS NULL OR "
                                        + "     EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:departementIds AS text[])))) "
                                        + "AND (:fourniseurIds IS NULL OR array_length(:fourniseurIds, 1) IS NULL OR e.fourniseur_id = ANY(CAST(:fourniseurIds AS text[]))) "
                                        + "AND (:serviceRangeTypes IS NULL OR array_length(:serviceRangeTypes, 1) IS NULL OR e.service_range_type = ANY(CAST(:serviceRangeTypes AS text[]))) ", nativeQuery = true)
        Page<Equipement> findAllServicesAdvanced(
                        @Param("structureId") String structureId,
                        @Param("filter") String filter,
                        @Param("categoryIds") String[] categoryIds,
                        @Param("departementIds") String[] departementIds,
                        @Param("fourniseurIds") String[] fourniseurIds,
                        @Param("serviceRangeTypes") String[] serviceRangeTypes,
                        Pageable pageable);

        /**
         * Récupérer tous les forfaits par structure et départements avec pagination
         */
        @Query(value = "SELECT e.* FROM equipement e " + 
                        "WHERE e.equipement_type = 'FORFAITS' " + 
                        "AND e.structure_id = :structureId " + 
                        "AND e.delete_at IS NULL " + 
                        "AND (:departementIds IS NULL OR array_length(:departementIds, 1) IS NULL OR " + 
                        "EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept " + 
                        "WHERE dept = ANY(CAST(:departementIds AS text[])))) " + 
                        "AND (:filter IS NULL OR :filter = '' OR " + 
                        "     LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " + 
                        "     LOWER(e.trock_name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " + 
                        "     LOWER(e.sub_category) LIKE LOWER(CONCAT('%', :filter, '%')) OR " + 
                        "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " + 
                        "     LOWER(e.code_n_p_i_u) LIKE LOWER(CONCAT('%', :filter, '%')) OR " + 
                        "     LOWER(e.numero_de_lot) LIKE LOWER(CONCAT('%', :filter, '%')) OR " + 
                        "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%')) OR " + 
                        "     LOWER(e.category) LIKE LOWER(CONCAT('%', :filter, '%')))" , countQuery = "SELECT COUNT(*) FROM equipement e " +
                        "WHERE e.equipement_type = 'FORFAITS' " +
                        "AND e.structure_id = :structureId " +
                        "AND e.delete_at IS NULL " + 
                        "AND (:departementIds IS NULL OR array_length(:departementIds, 1) IS NULL OR " + 
                        "EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept " + 
                        "WHERE dept = ANY(CAST(:departementIds AS text[])))) " + 
                        "AND (:filter IS NULL OR :filter = '' OR " + 
                        "     LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " + 
                        "     LOWER(e.trock_name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " + 
                        "     LOWER(e.sub_category) LIKE LOWER(CONCAT('%', :filter, '%')) OR " + 
                        "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " + 
                        "     LOWER(e.code_n_p_i_u) LIKE LOWER(CONCAT('%', :filter, '%')) OR " + 
                        "     LOWER(e.numero_de_lot) LIKE LOWER(CONCAT('%', :filter, '%')) OR " + 
                        "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%')) OR " + 
                        "     LOWER(e.category) LIKE LOWER(CONCAT('%', :filter, '%')))", nativeQuery = true)
        Page<Equipement> findAllForfaitsByStructureIdAndDepartementIds(
                        @Param("structureId") String structureId,
                        @Param("departementIds") String[] departementIds,
                        @Param("filter") String filter,
                        Pageable pageable);

        /**
         * Récupérer tous les forfaits avec filtre avancé et pagination
         * Filtrage multi-valeurs par catégories, départements et fournisseurs
         */
        @Query(value = "SELECT e.* FROM equipement e " + 
                        "WHERE e.equipement_type = 'FORFAITS' " + 
                        "AND e.structure_id = :structureId " + 
                        "AND e.delete_at IS NULL " + 
                        "AND (:filter IS NULL OR :filter = '' OR " + 
                        "     LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " + 
                        "     LOWER(e.trock_name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " + 
                        "     LOWER(e.sub_category) LIKE LOWER(CONCAT('%', :filter, '%')) OR " + 
                        "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " + 
                        "     LOWER(e.code_n_p_i_u) LIKE LOWER(CONCAT('%', :filter, '%')) OR " + 
                        "     LOWER(e.numero_de_lot) LIKE LOWER(CONCAT('%', :filter, '%')) OR " + 
                        "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%')) OR " + 
                        "     LOWER(e.category) LIKE LOWER(CONCAT('%', :filter, '%'))) " + 
                        "AND (:categoryIds IS NULL OR array_length(:categoryIds, 1) IS NULL OR e.category_id = ANY(CAST(:categoryIds AS text[]))) " +
                        "AND (:departementIds IS NULL OR array_length(:departementIds, 1) IS NULL OR " +
                        "     EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:departementIds AS text[])))) " +
                        "AND (:fourniseurIds IS NULL OR array_length(:fourniseurIds, 1) IS NULL OR e.fourniseur_id = ANY(CAST(:fourniseurIds AS text[]))) ", countQuery = "SELECT COUNT(*) FROM equipement e "
                                        + "WHERE e.equipement_type = 'FORFAITS' "
                                        + "AND e.structure_id = :structureId "
                                        + "AND e.delete_at IS NULL "
                                        + "AND (:filter IS NULL OR :filter = '' OR "
                                        + "     LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR "
                                        + "     LOWER(e.trock_name) LIKE LOWER(CONCAT('%', :filter, '%')) OR "
                                        + "     LOWER(e.sub_category) LIKE LOWER(CONCAT('%', :filter, '%')) OR "
                                        + "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR "
                                        + "     LOWER(e.code_n_p_i_u) LIKE LOWER(CONCAT('%', :filter, '%')) OR "
                                        + "     LOWER(e.numero_de_lot) LIKE LOWER(CONCAT('%', :filter, '%')) OR "
                                        + "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%')) OR "
                                        + "     LOWER(e.category) LIKE LOWER(CONCAT('%', :filter, '%'))) "
                                        + "AND (:categoryIds IS NULL OR array_length(:categoryIds, 1) IS NULL OR e.category_id = ANY(CAST(:categoryIds AS text[]))) "
                                        + "AND (:departementIds IS NULL OR array_length(:departementIds, 1) IS NULL OR "
                                        + "     EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:departementIds AS text[])))) "
                                        + "AND (:fourniseurIds IS NULL OR array_length(:fourniseurIds, 1) IS NULL OR e.fourniseur_id = ANY(CAST(:fourniseurIds AS text[]))) ", nativeQuery = true)
        Page<Equipement> findAllForfaitsAdvanced(
                        @Param("structureId") String structureId,
                        @Param("filter") String filter,
                        @Param("categoryIds") String[] categoryIds,
                        @Param("departementIds") String[] departementIds,
                        @Param("fourniseurIds") String[] fourniseurIds,
                        Pageable pageable);

        /**
         * Pages through soft-deleted items (delete_at set) of one structure whose creation time,
         * not deletion time, falls in the window. BETWEEN includes both ends, so a row created
         * exactly at endDate is included, and startDate after endDate returns nothing. The text
         * filter covers only name, trock_name, code_bar and code_n_p_i_u, fewer columns than the
         * live searches. The query itself writes no ORDER BY.
         */
        @Query(value = "SELECT e.* FROM equipement e " +
                        "WHERE e.structure_id = :structureId " +
                        "AND e.delete_at IS NOT NULL " +
                        "AND e.create_at BETWEEN :startDate AND :endDate " +
                        "AND (:filter IS NULL OR :filter = '' OR " +
                        "     LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.trock_name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.code_n_p_i_u) LIKE LOWER(CONCAT('%', :filter, '%')))", countQuery =  "SELECT COUNT(*) FROM equipement e " +
                        "WHERE e.structure_id = :structureId " +
                        "AND e.delete_at IS NOT NULL " +
                        "AND e.create_at BETWEEN :startDate AND :endDate " +
                        "AND (:filter IS NULL OR :filter = '' OR " +
                        "     LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.trock_name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                        "     LOWER(e.code_n_p_i_u) LIKE LOWER(CONCAT('%', :filter, '%')))", 
                        nativeQuery = true)
        Page<Equipement> findAllDeletedEquipementsByCreateDateBetween(
                        @Param("structureId") String structureId,
                        @Param("startDate") OffsetDateTime startDate,
                        @Param("endDate") OffsetDateTime endDate,
                        @Param("filter") String filter,
                        Pageable pageable);

        /**
         * Soft-deletes the live rows of produit_forfaits that point at this equipment. Rows
         * already deleted keep their earlier timestamp because of the IS NULL guard. Only that
         * table is written; the equipement row keeps its own delete_at. clearAutomatically empties
         * the persistence context afterward, detaching every entity loaded earlier in the
         * transaction. As a modifying query, it must run inside a read-write transaction.
         */
        @Modifying(clearAutomatically = true)
        @Query(value = "UPDATE produit_forfaits SET delete_at = CURRENT_TIMESTAMP " +
                        "WHERE equipement_id = :equipementId " +
                        "AND delete_at IS NULL", 
                        nativeQuery = true)
        void softDeleteProduitForfaitsByEquipementId(@Param("equipementId") String equipementId);

        /**
         * Remet à zéro le stock des produits d'une structure
         * 
         * UPDATE direct SQL.
         * clearAutomatically=true : vide le persistence context après
         */
        @Modifying(clearAutomatically = true)
        @Query(value = "UPDATE equipement SET " +
                        "qte_restante = 0, " +
                        "update_at = CURRENT_TIMESTAMP " +
                        "WHERE structure_id = :structureId " +
                        "AND delete_at IS NULL " +
                        "AND equipement_type = 'PRODUIT'", nativeQuery = true)
        void resetStockByStructureId(@Param("structureId") String structureId);

        /**
         * Soft-deletes every live product of a structure in one statement and returns how many
         * rows changed, which is zero when none were live. Services and packages are untouched,
         * and rows already deleted keep their earlier delete_at because of the IS NULL guard. Both
         * columns get CURRENT_TIMESTAMP, which PostgreSQL fixes at transaction start, so all rows
         * deleted together share one value. The persistence context is cleared afterward,
         * detaching entities loaded before the call.
         */
        @Modifying(clearAutomatically = true)
        @Query(value = "UPDATE equipement " + 
                        "SET delete_at = CURRENT_TIMESTAMP, update_at = CURRENT_TIMESTAMP " + 
                        "WHERE structure_id = :structureId AND delete_at IS NULL " + 
                        "AND equipement_type = 'PRODUIT'", nativeQuery = true)
        int deleteAllEquipementsByStructureId(@Param("structureId") String structureId);

        /**
         * ✅ Déduplication par (LOWER(TRIM(name)), LOWER(TRIM(code_bar))).
         * On garde le plus récent (update_at desc, id desc) et on soft-delete les autres.
         */
        @Modifying(clearAutomatically = true)
        @Query(value = "WITH ranked AS (" +
                        "  SELECT id, " +
                        "         ROW_NUMBER() OVER (PARTITION BY LOWER(TRIM(name)), LOWER(TRIM(code_bar)) " +
                        "                            ORDER BY update_at DESC, id DESC) AS rn " +
                        "  FROM equipement " +
                        "  WHERE structure_id = :structureId AND delete_at IS NULL " +
                        "    AND equipement_type = 'PRODUIT'" +
                        ") " +
                        "UPDATE equipement e " +
                        "SET delete_at = CURRENT_TIMESTAMP, update_at = CURRENT_TIMESTAMP " +
                        "FROM ranked r " +
                        "WHERE e.id = r.id AND r.rn > 1", nativeQuery = true)
        int cleanDuplicateEquipementsByStructureId(@Param("structureId") String structureId);

        
        /**
         * Récupérer les équipements ordonnés selon l'ordre des IDs fournis
         */
        @Query(value = """

                              SELECT *            
                          FROM equipement e           
                         WHERE e.id = ANY(:ids)           
                      ORDER BY array_position(CAST(:ids AS text[]), e.id)           
                          """ , nativeQuery = true)

        List<Equipement> findAllByIdsOrdered(@Param("ids") String[] ids);

        /**
         * Matches the exact name within a structure while ignoring case, reached through the
         * structure association path e.structure.id. No delete_at condition applies, so a
         * soft-deleted item with that name is found too. Because the result is an Optional, two
         * matching rows in one structure make Spring Data throw
         * IncorrectResultSizeDataAccessException instead of picking one. Example: 'Cafe' matches a
         * stored 'CAFE' but not 'Café' or ' Cafe', since there is no trimming or accent folding.
         */
        @Query("""
                        SELECT e
                        FROM Equipement e
                        WHERE e.structure.id = :structureId
                          AND LOWER(e.name) = LOWER(:name)
                        """)
        Optional<Equipement> findByStructureIdAndNameIgnoreCase(
                @Param("structureId") String structureId,
                @Param("name") String name);

        /**
         * Runs a derived query for rows whose id is in itemIds and whose structureId matches.
         * Unknown ids and ids of another structure are dropped silently, so the result can be
         * shorter than the input. No delete_at condition is derived, so soft-deleted items are
         * returned. The order follows the database, not itemIds; findAllByIdsOrdered keeps the
         * input order instead.
         */
        List<Equipement> findAllByIdInAndStructureId(List<String> itemIds, String structureId);

        /**
         * Reset de stock des équipements donnés
         * 
         * UPDATE direct JPQL.
         */
        @Modifying
        @Query("UPDATE Equipement e SET e.qteRestante = 0, e.updateAt = CURRENT_TIMESTAMP WHERE e.id IN :equipementIds AND e.structureId = :structureId AND e.deleteAt IS NULL") 
        void resetStockByEquipementIds(@Param("equipementIds") List<String> equipementIds, @Param("structureId") String structureId);

        
        /**
         * Trouver les equipement par le departement
         */
        @Query(value = """
                                SELECT *
                                FROM equipement e
                                WHERE :departementId = ANY(e.departement_list)
                           """, nativeQuery = true)
        List<Equipement> findByDepartementId (String departementId);

        /**
         * COUNT(e) > 0 turns the count into a boolean inside the JPQL, true as soon as one row in
         * the structure has this name ignoring case. Soft-deleted rows count too, so a name whose
         * item was deleted still reports as taken. Parameters come in the order name then
         * structureId, the reverse of findByStructureIdAndNameIgnoreCase, and positional callers
         * must follow that order since both are Strings and a swap would compile.
         */
        @Query("""
                        SELECT COUNT(e) > 0
                        FROM Equipement e
                        WHERE e.structureId = :structureId
                          AND LOWER(e.name) = LOWER(:name)
                        """)
        boolean existsByNameIgnoreCaseAndStructureId(
                @Param("name") String name,
                @Param("structureId") String structureId);
}
