/*
 * Reads and removes the links between a user account, a structure and a role, keyed by a String
 * id. Some finders keep only active links, where deleteAt is null, and the others also return
 * soft-deleted ones, so callers choose the scope by the method they pick.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.RoleIdStructureId;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface RoleIdStructureIdRepository extends JpaRepository<RoleIdStructureId, String> {
    
    List<RoleIdStructureId> findByUserAccountIdAndDeleteAtIsNull(String userAccountId);
    
    /**
     * Returns links whether soft-deleted or not; findByRoleId and findByApiObjetId do the same.
     */
    List<RoleIdStructureId> findByStructureId(String structureId);
    
    List<RoleIdStructureId> findByStructureIdAndUserAccountIdInAndDeleteAtIsNull(String structureId, Collection<String> userAccountIds);
    
    List<RoleIdStructureId> findByRoleId(String roleId);

    /** Liaisons utilisateur↔structure encore actives (pas de soft-delete) pour un rôle donné. */
    List<RoleIdStructureId> findByRoleIdAndDeleteAtIsNull(String roleId);
    
    List<RoleIdStructureId> findByApiObjetId(String apiObjetId);
    
    @Query("SELECT r FROM RoleIdStructureId r WHERE r.userAccountId = :userAccountId AND r.structureId = :structureId")
    List<RoleIdStructureId> findByUserAccountIdAndStructureId(
            @Param("userAccountId") String userAccountId, 
            @Param("structureId") String structureId);
    
    /**
     * Also matches soft-deleted links; if more than one row fits the triple, Spring Data throws
     * rather than picking one.
     */
    @Query("SELECT r FROM RoleIdStructureId r WHERE r.userAccountId = :userAccountId AND r.structureId = :structureId AND r.roleId = :roleId")
    Optional<RoleIdStructureId> findByUserAccountIdAndStructureIdAndRoleId(
            @Param("userAccountId") String userAccountId, 
            @Param("structureId") String structureId, 
            @Param("roleId") String roleId);
    
    /**
     * Removes rows physically instead of setting deleteAt; as a derived delete it loads each match
     * and removes it, so it must run inside a transaction.
     */
    void deleteByUserAccountIdAndStructureId(String userAccountId, String structureId);
}
