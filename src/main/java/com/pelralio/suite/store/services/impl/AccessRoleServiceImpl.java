/*
 * Manages access roles, which are soft-deleted through deleteAt, together with the
 * RoleIdStructureId links that grant them to user accounts. Most reads drop deleted roles through
 * isLive, and structure-scoped reads reject a null or blank structure id with
 * IllegalArgumentException. A rename in updateAccessRole rewrites the role name held on the role's
 * links and on the accounts holding it, in the same transaction as the role's save. Deletion is
 * refused while any active link still points at the role.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.AccessRole;
import com.pelralio.suite.store.models.RoleIdStructureId;
import com.pelralio.suite.store.repositories.AccessRoleRepository;
import com.pelralio.suite.store.repositories.RoleIdStructureIdRepository;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.repositories.UserAccountRepository;
import com.pelralio.suite.store.services.AccessRoleService;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class AccessRoleServiceImpl implements AccessRoleService {

    private final AccessRoleRepository accessRoleRepository;
    private final RoleIdStructureIdRepository roleIdStructureIdRepository;
    private final UserAccountRepository userAccountRepository;
    private final StructureRepository structureRepository;

    /** Sans apiObjetId, le rôle prend celui de sa structure. */
    @Override
    public AccessRole createAccessRole(AccessRole accessRole) {
        // A blank or whitespace-only name is rejected before anything is looked up or stored.
        if (accessRole.getRoleName() == null || accessRole.getRoleName().trim().isEmpty()) {
            throw new IllegalArgumentException("Le nom du rôle est requis");
        }
        // If the structure id is unknown, apiObjetId stays null.
        if (accessRole.getApiObjetId() == null && accessRole.getStructureId() != null) {
            structureRepository.findById(accessRole.getStructureId())
                    .ifPresent(structure -> accessRole.setApiObjetId(structure.getApiObjetId()));
        }
        OffsetDateTime now = OffsetDateTime.now();
        // A caller-supplied createAt is kept; otherwise both timestamps share one instant.
        if (accessRole.getCreateAt() == null) {
            accessRole.setCreateAt(now);
        }
        accessRole.setUpdateAt(now);
        return accessRoleRepository.save(accessRole);
    }

    /**
     * Les champs laissés vides gardent la valeur enregistrée ; un changement de nom est reporté sur
     * les liens et les comptes qui tiennent ce rôle.
     */
    @Override
    @Transactional
    public AccessRole updateAccessRole(AccessRole accessRole) {
        // An id is required, but an id with no stored row is still saved below as a new row with
        // createAt set to now.
        if (accessRole.getId() == null || accessRole.getId().isBlank()) {
            throw new IllegalArgumentException("L'identifiant du rôle est requis");
        }
        Optional<AccessRole> existingOpt = accessRoleRepository.findById(accessRole.getId());
        if (existingOpt.isPresent()) {
            AccessRole existing = existingOpt.get();
            if (accessRole.getCreateAt() == null) accessRole.setCreateAt(existing.getCreateAt());
            if (accessRole.getApiObjetId() == null) accessRole.setApiObjetId(existing.getApiObjetId());
            if (accessRole.getStructureId() == null) accessRole.setStructureId(existing.getStructureId());
            if (accessRole.getRoles() == null) accessRole.setRoles(existing.getRoles());
            // A blank incoming name counts as absent and is replaced by the stored one, so
            // blanking the name never triggers a rename.
            if (accessRole.getRoleName() == null || accessRole.getRoleName().trim().isEmpty()) accessRole.setRoleName(existing.getRoleName());
            // This runs after the fill-in above, so renameHolders is called only when a non-blank
            // new name differs exactly, case included, from the stored one.
            if (accessRole.getRoleName() != null && !accessRole.getRoleName().equals(existing.getRoleName())) {
                renameHolders(accessRole.getId(), accessRole.getRoleName());
            }
        }
        if (accessRole.getCreateAt() == null) {
            accessRole.setCreateAt(OffsetDateTime.now());
        }
        accessRole.setUpdateAt(OffsetDateTime.now());
        return accessRoleRepository.save(accessRole);
    }

    /**
     * Writes the new name onto every link and user account the repositories return for this role
     * id. Because it runs inside updateAccessRole's transaction, these writes roll back with the
     * role if a runtime exception ends that transaction.
     */
    private void renameHolders(String roleId, String roleName) {
        List<RoleIdStructureId> links = roleIdStructureIdRepository.findByRoleId(roleId);
        links.forEach(link -> link.setRoleName(roleName));
        roleIdStructureIdRepository.saveAll(links);
        var users = userAccountRepository.findByRoleId(roleId);
        users.forEach(user -> user.setRole(roleName));
        userAccountRepository.saveAll(users);
    }

    @Override
    @Transactional
    public void deleteAccessRole(String id) {
        // getAccessRoleById already hides soft-deleted roles, so deleting a role twice throws
        // EntityNotFoundException.
        AccessRole role = getAccessRoleById(id)
                .orElseThrow(() -> new EntityNotFoundException("Rôle introuvable: " + id));
        // Only links without deleteAt block deletion. The role itself is only marked deleted, so
        // its row and its past links stay stored.
        if (!roleIdStructureIdRepository.findByRoleIdAndDeleteAtIsNull(id).isEmpty()) {
            throw new IllegalStateException("Ce rôle est attribué à des utilisateurs : réattribuez-les avant de le supprimer");
        }
        OffsetDateTime now = OffsetDateTime.now();
        role.setDeleteAt(now);
        role.setUpdateAt(now);
        accessRoleRepository.save(role);
    }

    @Override
    public Optional<AccessRole> getAccessRoleById(String id) {
        return accessRoleRepository.findById(id).filter(AccessRoleServiceImpl::isLive);
    }

    /** Le nom n'est pas unique entre structures : le premier rôle actif de ce nom. */
    @Override
    public Optional<AccessRole> getAccessRoleByRoleName(String roleName) {
        return accessRoleRepository.findFirstByRoleNameAndDeleteAtIsNull(roleName);
    }

    @Override
    public Optional<AccessRole> getAccessRoleByStructureIdAndRoleName(String structureId, String roleName) {
        // Matches the name exactly and case-sensitively among the structure's live roles. A null
        // roleName matches only roles with a null name, and a blank structureId throws rather than
        // returning empty.
        return getAccessRolesByStructureId(structureId).stream()
                .filter(r -> Objects.equals(roleName, r.getRoleName()))
                .findFirst();
    }

    @Override
    public List<AccessRole> getAllAccessRoles() {
        return accessRoleRepository.findByDeleteAtIsNull();
    }

    @Override
    public List<AccessRole> getAccessRolesByStructureId(String structureId) {
        requireStructureId(structureId);
        return accessRoleRepository.findByStructureId(structureId).stream()
                .filter(AccessRoleServiceImpl::isLive)
                .toList();
    }

    @Override
    public Page<AccessRole> getAccessRolesByStructureId(String structureId, Pageable pageable) {
        requireStructureId(structureId);
        // A null filter asks the repository query for the unfiltered page; findAllAccessRoles
        // passes the caller's filter to the same query.
        return accessRoleRepository.findAllByStructureIdWithFilter(structureId, null, pageable);
    }

    @Override
    public Page<AccessRole> findAllAccessRoles(String structureId, Pageable pageable, String filter) {
        requireStructureId(structureId);
        return accessRoleRepository.findAllByStructureIdWithFilter(structureId, filter, pageable);
    }

    @Override
    public List<AccessRole> getAllAccessByApiObjetId(String apiObjetId) {
        return accessRoleRepository.findAllByApiObjetId(apiObjetId);
    }

    @Override
    public List<AccessRole> getAllAccessRolesByUserId(String userId) {
        // Several active links can grant the same role, so ids are de-duplicated before the bulk
        // load. Null role ids are dropped, and roles deleted since they were linked are filtered
        // out afterwards.
        List<String> roleIds = roleIdStructureIdRepository.findByUserAccountIdAndDeleteAtIsNull(userId).stream()
                .map(RoleIdStructureId::getRoleId)
                .filter(Objects::nonNull)
                .distinct()
                .toList();
        return accessRoleRepository.findAllById(roleIds).stream().filter(AccessRoleServiceImpl::isLive).toList();
    }

    @Override
    public boolean existsByRoleNameAndStructureId(String roleName, String structureId) {
        // This inherits the structure check, so a blank structureId throws instead of returning
        // false.
        return getAccessRoleByStructureIdAndRoleName(structureId, roleName).isPresent();
    }

    private static boolean isLive(AccessRole role) {
        return role.getDeleteAt() == null;
    }

    private static void requireStructureId(String structureId) {
        if (structureId == null || structureId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
    }
}
