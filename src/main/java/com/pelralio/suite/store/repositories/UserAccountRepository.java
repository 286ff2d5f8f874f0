/*
 * Reads user accounts by contact, API object, structure and role, and backs admin listings and
 * searches. An account is soft-deleted when deleteAt is non-null: the active finders and counts
 * keep rows where it is null, the DeleteAtIsNotNull finders and searchDeleted keep the rest, and
 * plain finders return both. The two admin queries return AdminBusinessAccountListRow rows, and
 * their LEFT JOIN keeps users whose structure is missing or soft-deleted, with structureName set
 * to an empty string. Those admin queries have no ORDER BY, so row order comes from the Pageable's
 * sort.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.admin.dto.AdminBusinessAccountListRow;
import com.pelralio.suite.store.models.UserAccount;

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
public interface UserAccountRepository extends JpaRepository<UserAccount, String>, JpaSpecificationExecutor<UserAccount> {
    
    /**
     * Includes soft-deleted accounts; if several rows share the phone, Spring Data throws instead
     * of choosing one, and findByEmail behaves the same.
     */
    Optional<UserAccount> findByPhone(String phone);
    
    Optional<UserAccount> findByEmail(String email);

    /**
     * Returns soft-deleted accounts too, in no set order.
     */
    List<UserAccount> findAllByApiObjetId(String apiObjetId);

    /**
     * Comptes non supprimés pour une API cliente, triés par date de création croissante.
     */
    @Query("SELECT u FROM UserAccount u\n" +
            "WHERE u.apiObjetId = :apiObjetId\n" +
            "  AND u.deleteAt IS NULL\n" +
            "ORDER BY u.createAt ASC\n")
    List<UserAccount> findActiveByApiObjetIdOrderByCreateAtAsc(@Param("apiObjetId") String apiObjetId);

    /**
     * Comptes soft-deleted associés à une API cliente, du plus récemment modifié au plus ancien.
     */
    List<UserAccount> findByApiObjetIdAndDeleteAtIsNotNullOrderByUpdateAtDesc(String apiObjetId);
    
    /**
     * Gives the same result as a derived query would; an id whose row is soft-deleted gives an
     * empty Optional.
     */
    @Query("SELECT u FROM UserAccount u WHERE u.id = :id AND u.deleteAt IS NULL")
    Optional<UserAccount> findByIdAndDeleteAtIsNull(@Param("id") String id);

    /**
     * Includes soft-deleted accounts, and so does the paged overload below.
     */
    List<UserAccount> findByStructureId(String structureId);

    /**
     * Utilisateurs non supprimés d'une structure, triés par date de création croissante.
     */
    @Query("SELECT u FROM UserAccount u WHERE u.structureId = :structureId AND u.deleteAt IS NULL ORDER BY u.createAt ASC")
    List<UserAccount> findActiveByStructureIdOrderByCreateAtAsc(@Param("structureId") String structureId);

    /** Comptes soft-deleted pour une structure, du plus récemment modifié au plus ancien. */
    List<UserAccount> findByStructureIdAndDeleteAtIsNotNullOrderByUpdateAtDesc(String structureId);

    Page<UserAccount> findByStructureId(String structureId, Pageable pageable);

    /**
     * Counts soft-deleted accounts, so a deleted account's phone or email still reads as in use.
     */
    boolean existsByPhone(String phone);

    boolean existsByEmail(String email);

    /** Nombre de comptes utilisateur non supprimés (tous comptes). */
    long countByDeleteAtIsNull();

    /** Page des comptes actifs, du plus récemment créé au plus ancien. */
    Page<UserAccount> findAllByDeleteAtIsNullOrderByCreateAtDesc(Pageable pageable);

    /** Comptes supprimés, du plus récemment modifié au plus ancien. */
    Page<UserAccount> findAllByDeleteAtIsNotNullOrderByUpdateAtDesc(Pageable pageable);

    /** Liste admin paginée (utilisateurs non supprimés, avec le nom de la structure non supprimée). */
    @Query("SELECT u.id AS id, u.createAt AS createAt, u.firstName AS firstName, u.lastName AS lastName,\n" +
            "       u.phone AS phone, u.structureId AS structureId,\n" +
            "       COALESCE(s.name, '') AS structureName, u.lastConnectedAt AS lastConnectedAt\n" +
            "FROM UserAccount u\n" +
            "LEFT JOIN Structure s ON s.id = u.structureId AND s.deleteAt IS NULL\n" +
            "WHERE u.deleteAt IS NULL\n")
    Page<AdminBusinessAccountListRow> findAllForAdminList(Pageable pageable);

    /**
     * Recherche multi-critères (téléphone / nom / id / structure) sur les comptes non supprimés.
     */
    @Query("SELECT u.id AS id, u.createAt AS createAt, u.firstName AS firstName, u.lastName AS lastName,\n" +
            "       u.phone AS phone, u.structureId AS structureId,\n" +
            "       COALESCE(s.name, '') AS structureName, u.lastConnectedAt AS lastConnectedAt\n" +
            "FROM UserAccount u\n" +
            "LEFT JOIN Structure s ON s.id = u.structureId AND s.deleteAt IS NULL\n" +
            "WHERE u.deleteAt IS NULL\n" +
            "  AND (:q IS NULL OR :q = ''\n" +
            "       OR LOWER(u.phone) LIKE LOWER(CONCAT('%', :q, '%'))\n" +
            "       OR LOWER(CONCAT(COALESCE(u.firstName,''), ' ', COALESCE(u.lastName,''))) LIKE LOWER(CONCAT('%', :q, '%'))\n" +
            "       OR LOWER(u.structureId) LIKE LOWER(CONCAT('%', :q, '%'))\n" +
            "       OR LOWER(u.id) LIKE LOWER(CONCAT('%', :q, '%'))\n" +
            "       OR LOWER(s.name) LIKE LOWER(CONCAT('%', :q, '%')))\n")
    Page<AdminBusinessAccountListRow> searchActiveForAdminList(@Param("q") String q, Pageable pageable);
    /**
     * Case-insensitive substring search on active accounts over phone, full name, structure id and
     * id, where a null or empty q returns every active account. The full name is the first name, a
     * space, then the last name, with nulls turned into empty strings, so first name Ab and last
     * name Cd give "ab cd", which q "b c" matches. Unlike the admin search, it does not search the
     * structure name, and it puts the newest accounts first.
     */
    @Query("SELECT u FROM UserAccount u\n" +
            "WHERE u.deleteAt IS NULL\n" +
            "  AND (:q IS NULL OR :q = ''\n" +
            "       OR LOWER(u.phone) LIKE LOWER(CONCAT('%', :q, '%'))\n" +
            "       OR LOWER(CONCAT(COALESCE(u.firstName,''), ' ', COALESCE(u.lastName,''))) LIKE LOWER(CONCAT('%', :q, '%'))\n" +
            "       OR LOWER(u.structureId) LIKE LOWER(CONCAT('%', :q, '%'))\n" +
            "       OR LOWER(u.id) LIKE LOWER(CONCAT('%', :q, '%')))\n" +
            "ORDER BY u.createAt DESC\n")
    Page<UserAccount> searchActive(@Param("q") String q, Pageable pageable);

    /**
     * Applies the same filters to soft-deleted accounts, most recently updated first; as in
     * searchActive, a % or _ inside q acts as a LIKE wildcard.
     */
    @Query("SELECT u FROM UserAccount u\n" +
            "WHERE u.deleteAt IS NOT NULL\n" +
            "  AND (:q IS NULL OR :q = ''\n" +
            "       OR LOWER(u.phone) LIKE LOWER(CONCAT('%', :q, '%'))\n" +
            "       OR LOWER(CONCAT(COALESCE(u.firstName,''), ' ', COALESCE(u.lastName,''))) LIKE LOWER(CONCAT('%', :q, '%'))\n" +
            "       OR LOWER(u.structureId) LIKE LOWER(CONCAT('%', :q, '%'))\n" +
            "       OR LOWER(u.id) LIKE LOWER(CONCAT('%', :q, '%')))\n" +
            "ORDER BY u.updateAt DESC\n")
    Page<UserAccount> searchDeleted(@Param("q") String q, Pageable pageable);

    /**
     * Both role finders return soft-deleted accounts as well.
     */
    List<UserAccount> findByRoleId(String roleId);

    List<UserAccount> findByRoleIdAndStructureId(String roleId, String structureId);

}
