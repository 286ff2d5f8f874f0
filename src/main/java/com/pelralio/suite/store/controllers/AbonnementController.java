/*
 * Exposes REST endpoints under /api/abonnement for reading a subscription, updating its
 * statistics, activating discovery, merging client-side data and building a full bundle of related
 * records. Each handler first checks its identifier and returns 400 with a ReponseError when it is
 * null or blank. It then delegates to a service, maps an empty Optional or an
 * EntityNotFoundException to 404, and turns any other exception into 500 with the exception
 * message appended. The completed endpoint confirms that the user, structure and subscription
 * exist, then uses the subscription's apiObjetId to gather users, structures, access roles,
 * role-structure links and department-structure links into one CompletedInitialDatas. Two
 * optionally injected services decide whether clock-skew data is attached to that bundle.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.models.Abonnement;
import com.pelralio.suite.store.models.AccessRole;
import com.pelralio.suite.store.models.CompletedInitialDatas;
import com.pelralio.suite.store.models.DepartementStructureid;
import com.pelralio.suite.store.models.RoleIdStructureId;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.UserAccount;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.AbonnementService;
import com.pelralio.suite.store.services.AccessRoleService;
import com.pelralio.suite.store.services.RemoteApiProxyService;
import com.pelralio.suite.store.services.RoleIdStructureIdService;
import com.pelralio.suite.store.services.StructureService;
import com.pelralio.suite.store.services.SyncDeviceClockSkewService;
import com.pelralio.suite.store.services.UserAccountService;
import com.pelralio.suite.store.sync.SyncCompletedInitialDatasService;

import jakarta.persistence.EntityNotFoundException;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Cross-origin requests are accepted from any origin. Spring prefers literal path segments over
 * templates, so GET /api/abonnement/current reaches getCurrentAbonnement and not getAbonnementById
 * with id "current".
 */
@Slf4j
@RestController
@RequestMapping("/api/abonnement")
@CrossOrigin(origins = "*")
public class AbonnementController {

    /**
     * Required collaborators are set once through the constructor and never reassigned.
     */
    private final AbonnementService abonnementService;
    private final UserAccountService userAccountService;
    private final StructureService structureService;
    private final AccessRoleService accessRoleService;
    private final RoleIdStructureIdService roleIdStructureIdService;
    private final SyncCompletedInitialDatasService syncCompletedInitialDatasService;

    /**
     * Injected only if such a bean exists, otherwise left null, so every use must null-check it
     * first, as getCompletedAbonnement does.
     */
    @Autowired(required = false)
    private RemoteApiProxyService remoteApiProxyService;

    /**
     * Also optional and possibly null; it is used only when the remote proxy is present and
     * enabled.
     */
    @Autowired(required = false)
    private SyncDeviceClockSkewService syncDeviceClockSkewService;

    public AbonnementController(AbonnementService abonnementService,
                                UserAccountService userAccountService,
                                StructureService structureService,
                                AccessRoleService accessRoleService,
                                RoleIdStructureIdService roleIdStructureIdService,
                                SyncCompletedInitialDatasService syncCompletedInitialDatasService) {
        this.abonnementService = abonnementService;
        this.userAccountService = userAccountService;
        this.structureService = structureService;
        this.accessRoleService = accessRoleService;
        this.roleIdStructureIdService = roleIdStructureIdService;
        this.syncCompletedInitialDatasService = syncCompletedInitialDatasService;
    }

    /**
     * userId is optional at binding level, so a missing parameter reaches the manual check below
     * and gets this controller's French 400 message instead of Spring's default missing-parameter
     * error.
     */
    @GetMapping("/current")
    public ResponseEntity<?> getCurrentAbonnement(@RequestParam(required = false) String userId) {
        try {

            // The trim makes a value of only spaces, such as "   ", count as missing too.
            if (userId == null || userId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de l'utilisateur est requis"));
            }

            // What counts as the current subscription for a user is decided entirely by the
            // service.
            Optional<Abonnement> abonnementOpt = abonnementService.getCurrentAbonnement(userId);

            if (abonnementOpt.isPresent()) {
                return ResponseEntity.ok().body(abonnementOpt.get());
            } else {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, "Abonnement introuvable"));
            }
        } catch (Exception e) {
            // The raw exception message is appended to the text sent back to the client.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération de l'abonnement: " + e.getMessage()));
        }
    }

    /**
     * The body must carry a non-blank id; the whole object goes to the service and the updated
     * entity it returns is sent back.
     */
    @PutMapping("/stats")
    public ResponseEntity<?> updateAbonnementStats(@RequestBody Abonnement abonnement) {
        try {
            // Validate input
            if (abonnement == null || abonnement.getId() == null || abonnement.getId().trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST,
                                "L'abonnement avec un identifiant est requis"));
            }

            Abonnement updated = abonnementService.updateAbonnementStats(abonnement);

            return ResponseEntity.ok().body(updated);

        } catch (EntityNotFoundException e) {
            // This catch must stay ahead of the generic Exception catch, since Java rejects a
            // subclass catch placed after its superclass.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la mise à jour des statistiques: " + e.getMessage()));
        }
    }

    /**
     * The client posts its local CompletedInitialDatas for one apiObjetId; the body is passed to
     * the sync service as received, and only the path id is checked.
     */
    @PostMapping("/merge/all/{apiObjetId}")
    public ResponseEntity<?> mergeAndGetAbonnement(
            @PathVariable(name = "apiObjetId") String apiObjetId,
            @RequestBody CompletedInitialDatas localData
    ) {
        try {
            if (apiObjetId == null || apiObjetId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de l'abonnement est requis"));
            }

            // The service merges the local data with the server state and returns the server-side
            // result, which is returned unchanged.
            CompletedInitialDatas serverData = syncCompletedInitialDatasService.syncAndReturn(localData, apiObjetId);

            // Retourner les données fusionnées
            return ResponseEntity.ok(serverData);

        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            // The stack trace goes to standard error before the 500 response is built.
            e.printStackTrace();
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la fusion de l'abonnement: " + e.getMessage()));
        }
    }

    /**
     * A path such as /api/abonnement/%20 binds id to " ", which the trimmed check below rejects
     * with 400.
     */
    @GetMapping("/{id}")
    public ResponseEntity<?> getAbonnementById(@PathVariable String id) {
        try {

            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de l'abonnement est requis"));
            }

            Optional<Abonnement> abonnementOpt = abonnementService.getAbonnementById(id);

            if (abonnementOpt.isPresent()) {
                return ResponseEntity.ok().body(abonnementOpt.get());
            } else {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, "Abonnement introuvable"));
            }
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération de l'abonnement: " + e.getMessage()));
        }
    }

    /**
     * Discovery is activated by the service; an unknown id surfaces as EntityNotFoundException and
     * becomes 404.
     */
    @PostMapping("/{id}/activate-discovery")
    public ResponseEntity<?> activerLaDecouverte(@PathVariable String id) {
        try {
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST,
                                "L'identifiant de l'abonnement est requis"));
            }

            Abonnement updated = abonnementService.activerLaDecouverte(id);
            return ResponseEntity.ok().body(updated);

        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de l'activation de la découverte: " + e.getMessage()));
        }
    }

    /**
     * structureId and userId are required parameters, so if either is absent Spring answers 400
     * before this method runs; only blank values reach the checks below.
     */
    @GetMapping("/{abonnementId}/completed")
    public ResponseEntity<?> getCompletedAbonnement(
            @PathVariable String abonnementId,
            @RequestParam String structureId,
            @RequestParam String userId) {

        try {
            if (abonnementId == null || abonnementId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de l'abonnement est requis"));
            }

            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            if (userId == null || userId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de l'utilisateur est requis"));
            }

            // The user and structure are looked up only to confirm they exist; the checks run in
            // order user, structure, subscription, so the first missing record decides which 404
            // message is returned.
            Optional<UserAccount> userAccountOpt = userAccountService.getUserAccountById(userId);
            if (userAccountOpt.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, "Utilisateur non trouvé"));
            }

            Optional<Structure> structureOpt = structureService.getStructureById(structureId);
            if (structureOpt.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, "Structure non trouvée"));
            }

            Optional<Abonnement> abonnementOpt = abonnementService.getAbonnementById(abonnementId);
            if (abonnementOpt.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, "Abonnement non trouvé"));
            }

            Abonnement abonnement = abonnementOpt.get();
            // apiObjetId is the key for all five queries below; a subscription without one yields
            // 400 rather than queries with an empty key.
            String apiObjetId = abonnement.getApiObjetId();
            if (apiObjetId == null || apiObjetId.isBlank()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Abonnement sans apiObjetId"));
            }

            // The five lists are fetched one after another, all by apiObjetId;
            // department-structure links come from the user account service.
            List<UserAccount> userAccountList = userAccountService.findAllByApiObjetId(apiObjetId);
            List<Structure> structureList = structureService.getStructuresByApiObjetId(apiObjetId);
            List<AccessRole> accessRoleList = accessRoleService.getAllAccessByApiObjetId(apiObjetId);
            List<RoleIdStructureId> roleIdStructureIdList = roleIdStructureIdService.getRoleIdStructureIdsByApiObjetId(apiObjetId);
            List<DepartementStructureid> departementStructureIdList = userAccountService.getAllDepartementStructureIdByApiObjetId(apiObjetId);

            // The bundle carries the subscription plus every related list, for the client to load
            // in one response.
            CompletedInitialDatas completedInitialDatas = new CompletedInitialDatas();
            completedInitialDatas.setAbonnement(abonnement);
            completedInitialDatas.setUserAccountList(userAccountList);
            completedInitialDatas.setStructureList(structureList);
            completedInitialDatas.setAccessRoleList(accessRoleList);
            completedInitialDatas.setRoleIdStructureIdList(roleIdStructureIdList);
            completedInitialDatas.setDepartementStructureIdList(departementStructureIdList);

            // Clock-skew data is attached only when both optional beans exist and the proxy
            // reports itself enabled; otherwise the bundle is returned without it.
            if (remoteApiProxyService != null && remoteApiProxyService.isEnabled() && syncDeviceClockSkewService != null) {
                syncDeviceClockSkewService.attachTo(completedInitialDatas);
            }

            return ResponseEntity.ok().body(completedInitialDatas);

        } catch (Exception e) {
            // Any failure during lookup or assembly becomes 500 with the exception message.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération de l'abonnement complet: " + e.getMessage()));
        }
    }

}
