/*
 * Thin Spring service over RoleIdStructureIdRepository that saves and lists the links between a
 * user account, a structure and an apiObjetId. Each method is a single repository call, except the
 * update, which may first read the stored row.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.RoleIdStructureId;
import com.pelralio.suite.store.repositories.RoleIdStructureIdRepository;
import com.pelralio.suite.store.services.RoleIdStructureIdService;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class RoleIdStructureIdServiceImpl implements RoleIdStructureIdService {

    private final RoleIdStructureIdRepository roleIdStructureIdRepository;

    @Override
    public RoleIdStructureId createRoleIdStructureId(RoleIdStructureId roleIdStructureId) {
        return roleIdStructureIdRepository.save(roleIdStructureId);
    }

    @Override
    public RoleIdStructureId updateRoleIdStructureId(RoleIdStructureId roleIdStructureId) {
        // When the caller sends an id but no creation date, the stored row's createAt is copied in
        // so that save does not overwrite it with null. With no id, or no stored row, the entity
        // is saved as given.
        if (roleIdStructureId.getCreateAt() == null && roleIdStructureId.getId() != null) {
            roleIdStructureIdRepository.findById(roleIdStructureId.getId())
                    .ifPresent(existing -> roleIdStructureId.setCreateAt(existing.getCreateAt()));
        }
        return roleIdStructureIdRepository.save(roleIdStructureId);
    }

    @Override
    public List<RoleIdStructureId> getRoleIdStructureIdsByUserAccountId(String userAccountId) {
        // Only this lookup leaves out soft-deleted links (deleteAt set), as its derived query name
        // says. The structure and apiObjetId lookups return those rows too.
        return roleIdStructureIdRepository.findByUserAccountIdAndDeleteAtIsNull(userAccountId);
    }

    @Override
    public List<RoleIdStructureId> getRoleIdStructureIdsByStructureId(String structureId) {
        return roleIdStructureIdRepository.findByStructureId(structureId);
    }

    @Override
    public List<RoleIdStructureId> getRoleIdStructureIdsByApiObjetId(String apiObjetId) {
        return roleIdStructureIdRepository.findByApiObjetId(apiObjetId);
    }
}
