package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.RoleIdStructureId;

import java.util.List;

/** Liens utilisateur ↔ structure ↔ rôle. */
public interface RoleIdStructureIdService {

    RoleIdStructureId createRoleIdStructureId(RoleIdStructureId roleIdStructureId);

    /** Enregistre le lien, en le créant s'il n'existe pas (données reçues du serveur). */
    RoleIdStructureId updateRoleIdStructureId(RoleIdStructureId roleIdStructureId);

    /** Liens actifs de l'utilisateur. */
    List<RoleIdStructureId> getRoleIdStructureIdsByUserAccountId(String userAccountId);

    List<RoleIdStructureId> getRoleIdStructureIdsByStructureId(String structureId);

    List<RoleIdStructureId> getRoleIdStructureIdsByApiObjetId(String apiObjetId);
}
