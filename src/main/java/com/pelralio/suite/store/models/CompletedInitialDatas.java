package com.pelralio.suite.store.models;

import com.pelralio.suite.store.sync.local.SyncDeviceClockState;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Données initiales d'un abonnement envoyées à la connexion et échangées lors de la fusion
 * local ↔ serveur : abonnement, structures, comptes, rôles et leurs liaisons. Non persisté.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CompletedInitialDatas {

    private Abonnement abonnement;

    private List<Structure> structureList;

    private List<UserAccount> userAccountList;

    private List<AccessRole> accessRoleList;

    private List<RoleIdStructureId> roleIdStructureIdList;

    private List<DepartementStructureid> departementStructureIdList;

    /** État d'horloge du poste local, joint par SyncDeviceClockSkewService.attachTo. */
    private SyncDeviceClockState syncDeviceClockState;
}
