package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.AccessRole;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/** Rôles des structures ; la suppression est logique (deleteAt) et les lectures ignorent les rôles supprimés. */
public interface AccessRoleService {

    AccessRole createAccessRole(AccessRole accessRole);

    /** Enregistre le rôle, en le créant s'il n'existe pas (données reçues du serveur). */
    AccessRole updateAccessRole(AccessRole accessRole);

    /** EntityNotFoundException si inconnu, IllegalStateException si des utilisateurs tiennent encore ce rôle. */
    void deleteAccessRole(String id);

    Optional<AccessRole> getAccessRoleById(String id);

    Optional<AccessRole> getAccessRoleByRoleName(String roleName);

    Optional<AccessRole> getAccessRoleByStructureIdAndRoleName(String structureId, String roleName);

    List<AccessRole> getAllAccessRoles();

    List<AccessRole> getAccessRolesByStructureId(String structureId);

    Page<AccessRole> getAccessRolesByStructureId(String structureId, Pageable pageable);

    /** Filtre optionnel sur le nom ou la route initiale. */
    Page<AccessRole> findAllAccessRoles(String structureId, Pageable pageable, String filter);

    /** Tous les rôles de l'apiObjetId, supprimés compris (données complètes d'un abonnement). */
    List<AccessRole> getAllAccessByApiObjetId(String apiObjetId);

    /** Rôles tenus par l'utilisateur dans ses structures. */
    List<AccessRole> getAllAccessRolesByUserId(String userId);

    boolean existsByRoleNameAndStructureId(String roleName, String structureId);
}
