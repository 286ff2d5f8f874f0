/*
 * Queries access roles, which are soft-deleted through deleteAt and scoped by structureId. The
 * filtered searches split into a live view, newest created first, and a deleted view, newest
 * updated first.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.AccessRole;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface AccessRoleRepository extends JpaRepository<AccessRole, String> {

    /**
     * Ignores deleteAt and structure; several matches raise an exception rather than returning one
     * of them.
     */
    Optional<AccessRole> findByRoleName(String roleName);

    /** Live roles only, in no particular order (like findAll). */
    List<AccessRole> findByDeleteAtIsNull();

    /** The first live role with that name, in no particular order. */
    Optional<AccessRole> findFirstByRoleNameAndDeleteAtIsNull(String roleName);

    List<AccessRole> findByStructureId(String structureId);

    List<AccessRole> findAllByApiObjetId(String apiObjetId);

    Page<AccessRole> findByStructureId(String structureId, Pageable pageable);

    /**
     * Deleted roles of one structure, most recently updated first.
     */
    List<AccessRole> findByStructureIdAndDeleteAtIsNotNullOrderByUpdateAtDesc(String structureId);

    /**
     * Unfiltered paged listing of live roles, newest created first; the next method mirrors it for
     * deleted roles, ordered by update time.
     */
    Page<AccessRole> findAllByDeleteAtIsNullOrderByCreateAtDesc(Pageable pageable);

    Page<AccessRole> findAllByDeleteAtIsNotNullOrderByUpdateAtDesc(Pageable pageable);

    /**
     * Matches deleted roles too, unlike the filtered searches.
     */
    @Query("SELECT r FROM AccessRole r WHERE r.structureId = :structureId AND r.roleName = :roleName")
    Optional<AccessRole> findByStructureIdAndRoleName(@Param("structureId") String structureId, @Param("roleName") String roleName);

    /**
     * Also true when the only match is soft-deleted.
     */
    boolean existsByRoleNameAndStructureId(String roleName, String structureId);

    /**
     * Live roles of one structure. A null or empty filter returns them all; otherwise roleName or
     * initialRoutes must contain the filter, ignoring case.
     */
    @Query("SELECT r FROM AccessRole r WHERE r.structureId = :structureId AND (r.deleteAt IS NULL) AND " +
            "(:filter IS NULL OR :filter = '' OR " +
            "LOWER(r.roleName) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
            "LOWER(r.initialRoutes) LIKE LOWER(CONCAT('%', :filter, '%')))")
    Page<AccessRole> findAllByStructureIdWithFilter(
            @Param("structureId") String structureId,
            @Param("filter") String filter,
            Pageable pageable);

    /**
     * Searches across every structure and also matches the id and structureId text, so part of an
     * id is enough to find the role.
     */
    @Query("SELECT r FROM AccessRole r\n" +
            "WHERE r.deleteAt IS NULL\n" +
            "  AND (:q IS NULL OR :q = ''\n" +
            "       OR LOWER(r.roleName) LIKE LOWER(CONCAT('%', :q, '%'))\n" +
            "       OR LOWER(r.initialRoutes) LIKE LOWER(CONCAT('%', :q, '%'))\n" +
            "       OR LOWER(r.id) LIKE LOWER(CONCAT('%', :q, '%'))\n" +
            "       OR LOWER(r.structureId) LIKE LOWER(CONCAT('%', :q, '%')))\n" +
            "ORDER BY r.createAt DESC\n")
    Page<AccessRole> searchActive(@Param("q") String q, Pageable pageable);

    /**
     * Same matching as searchActive, but over deleted roles ordered by last update.
     */
    @Query("SELECT r FROM AccessRole r\n" +
            "WHERE r.deleteAt IS NOT NULL\n" +
            "  AND (:q IS NULL OR :q = ''\n" +
            "       OR LOWER(r.roleName) LIKE LOWER(CONCAT('%', :q, '%'))\n" +
            "       OR LOWER(r.initialRoutes) LIKE LOWER(CONCAT('%', :q, '%'))\n" +
            "       OR LOWER(r.id) LIKE LOWER(CONCAT('%', :q, '%'))\n" +
            "       OR LOWER(r.structureId) LIKE LOWER(CONCAT('%', :q, '%')))\n" +
            "ORDER BY r.updateAt DESC\n")
    Page<AccessRole> searchDeleted(@Param("q") String q, Pageable pageable);
}
