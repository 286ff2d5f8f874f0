/*
 * Exposes REST endpoints under /api/user-account for managing user accounts: linking and unlinking
 * users to structures with a role, switching a user's current structure, creating collaborator
 * accounts, reading, updating, enabling and disabling users, listing their roles and departments,
 * and changing passwords. Several handlers first reject blank required values with a 400
 * ReponseError, then delegate to UserAccountService and return its result with 200, or 201 for
 * creation. Failures are mapped by exception type in catch order, and the mapping differs between
 * handlers: a RuntimeException is a 404 in some and a 400 in others, while anything not caught
 * earlier becomes a 500 with a prefixed message.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.controllers.utils.Utils;
import com.pelralio.suite.store.dto.AssociateRequest;
import com.pelralio.suite.store.dto.ChangePasswordRequest;
import com.pelralio.suite.store.dto.CreateUserAccountRequest;
import com.pelralio.suite.store.exception.RemoteApiException;
import com.pelralio.suite.store.models.DepartementStructureid;
import com.pelralio.suite.store.models.RoleIdStructureId;
import com.pelralio.suite.store.models.UserAccount;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.UserAccountService;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The class-level CrossOrigin with * lets browser pages from any origin call every handler of this
 * controller.
 */
@RestController
@RequestMapping("/api/user-account")
@CrossOrigin(origins = "*")
public class UserAccountController {

    /**
     * Field-injected by Spring; all handlers share this single service and keep no state of their
     * own.
     */
    @Autowired
    private UserAccountService userAccountService;
    
    // Dissocier un utilisateur d'une structure
    @DeleteMapping("/{userId}/structure/{structureId}")
    public ResponseEntity<?> dissociateUserToStructure(
            @PathVariable String userId,
            @PathVariable String structureId) {
        try {
            // Blank checks trim first, so a path segment that decodes to spaces alone is refused
            // with a 400 before the service is called; the user check runs before the structure
            // check, so only the first failing one is reported.
            if (userId == null || userId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, 
                            "L'identifiant de l'utilisateur est requis"));
            }
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, 
                            "L'identifiant de la structure est requis"));
            }
            
            // The account returned by the service after the structure link is removed is sent back
            // unchanged as the body.
            UserAccount updated = userAccountService.dissociateUserToStructure(userId, structureId);
            return ResponseEntity.ok(updated);
        } catch (RuntimeException e) {
            // Any unchecked error from the service, whatever its cause, is answered as a 404
            // carrying the service's message; IllegalArgumentException lands here too, since it is
            // a RuntimeException.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            // Only checked exceptions reach this clause, since every unchecked one is caught just
            // above.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la dissociation: " + e.getMessage()));
        }
    }
    
    // Changer la structure courante d'un utilisateur
    @PutMapping("/{userId}/current-structure/{structureId}")
    public ResponseEntity<?> changeCurrentStructure(
            @PathVariable String userId,
            @PathVariable String structureId) {
        try {
            if (userId == null || userId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, 
                            "L'identifiant de l'utilisateur est requis"));
            }
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, 
                            "L'identifiant de la structure est requis"));
            }
            
            // Both ids have passed the blank checks; any further validation is done by the
            // service.
            UserAccount updated = userAccountService.changeCurrentStructure(userId, structureId);
            return ResponseEntity.ok(updated);
        } catch (RuntimeException e) {
            // Unlike dissociation and association, an unchecked error here is reported as a 400,
            // not a 404, so clients see a different status for the same kind of failure.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors du changement de structure: " + e.getMessage()));
        }
    }
    
    // Associer un utilisateur à une structure par numéro de téléphone
    @PostMapping("/phone/{phone}/structure/{structureId}")
    public ResponseEntity<?> associateUserToStructureByPhone(
            @PathVariable String phone,
            @PathVariable String structureId,
            @RequestBody AssociateRequest request) {
        try {
            // The phone number is taken raw from the path; only blankness is checked here, not its
            // format.
            if (phone == null || phone.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST,
                            "Le numéro de téléphone est requis"));
            }
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST,
                            "L'identifiant de la structure est requis"));
            }
            // The body must carry a non-blank roleId; the three guards run in order, so a blank
            // phone is reported before a missing structure or role.
            if (request == null || request.getRoleId() == null || request.getRoleId().trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST,
                            "Le roleId est requis"));
            }
            
            // The changer flag from the body is passed through untouched alongside the role; what
            // it does is decided by the service.
            UserAccount updated = userAccountService.associateUserToStructureByPhone(
                    phone, structureId, request.getRoleId(), request.isChanger());
            return ResponseEntity.ok(updated);
        } catch (RuntimeException e) {
            // As in dissociation, any unchecked failure becomes a 404 with the service's message.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de l'association: " + e.getMessage()));
        }
    }

    // Associer un utilisateur à une structure
    @PostMapping("/{userId}/structure/{structureId}")
    public ResponseEntity<?> associateUserToStructure(
            @PathVariable String userId,
            @PathVariable String structureId,
            @RequestBody AssociateRequest request) {
        try {
            if (userId == null || userId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST,
                            "L'identifiant de l'utilisateur est requis"));
            }
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST,
                            "L'identifiant de la structure est requis"));
            }
            // Same guards as the phone variant, with the user id in place of the phone number.
            if (request == null || request.getRoleId() == null || request.getRoleId().trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST,
                            "Le roleId est requis"));
            }
            
            // Same service contract as the phone variant, but the user is identified directly by
            // id.
            UserAccount updated = userAccountService.associateUserToStructure(
                    userId, structureId, request.getRoleId(), request.isChanger());
            return ResponseEntity.ok(updated);
        } catch (RuntimeException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de l'association: " + e.getMessage()));
        }
    }
    
    // Créer un compte utilisateur collaborateur
    @PostMapping("/create-collaborateur")
    public ResponseEntity<?> createUserAccountCollaborateur(@RequestBody CreateUserAccountRequest request) {
        try {
            // Only a null body is refused here; checking the individual fields of the request is
            // left to the service, whose IllegalArgumentException is mapped to 400 below.
            if (request == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST,
                            "Les informations de l'utilisateur sont requises"));
            }
            
            UserAccount created = userAccountService.createUserAccountCollaborateur(request);
            // Creation is the only handler in this controller that answers 201 rather than 200.
            return ResponseEntity.status(HttpStatus.CREATED).body(created);
        } catch (RemoteApiException e) {
            // A RemoteApiException keeps the status and body it carries, so an error from the
            // remote call is relayed to the client as received instead of being rewrapped in a
            // ReponseError.
            return ResponseEntity.status(e.getStatus()).body(e.getBody());
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la création du compte utilisateur: " + e.getMessage()));
        }
    }

    // Récupérer un utilisateur par ID
    @GetMapping("/{id}")
    public ResponseEntity<?> getUserById(@PathVariable String id) {
        try {
            // The service returns an Optional; an empty one is turned into a 404 naming the
            // requested id, and only unexpected exceptions give a 500.
            Optional<UserAccount> user = userAccountService.getUserAccountById(id);
            if (user.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND,
                            "Utilisateur introuvable avec l'identifiant: " + id));
            }
            return ResponseEntity.ok(user.get());
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération de l'utilisateur: " + e.getMessage()));
        }
    }
    
    // Récupérer tous les utilisateurs d'une structure avec pagination, tri et recherche
    @GetMapping("/all")
    public ResponseEntity<?> getAllUser(
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter
        ) {
        try {
            // Par défaut : tri par createAt décroissant
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt");
            // The default applies when sortBy is absent or blank, and isAscending is then ignored
            // entirely.
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                // The client's sort key goes through Utils.snakeToCamel before being used as the
                // entity property name.
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                // Direction en fonction de isAscending, DESC par défaut
                Sort.Direction direction = (isAscending != null && isAscending) 
                    ? Sort.Direction.ASC 
                    : Sort.Direction.DESC;
                // Only an explicit true gives ascending; a missing or false isAscending gives
                // descending, so sortBy alone sorts descending.
                sort = Sort.by(direction, camelCaseSortBy);
            }
            
            // Unlike the journal listing, size is not capped here; a negative page or a size of
            // zero makes PageRequest.of throw IllegalArgumentException, which the generic catch
            // turns into a 500.
            Pageable pageable = PageRequest.of(page, size, sort);
            
            // filter is optional and may reach the service as null; the page is returned whole,
            // content and paging data together.
            Page<UserAccount> users = userAccountService.findAllUserAccounts(structureId, filter, pageable);
            return ResponseEntity.ok(users);
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des utilisateurs: " + e.getMessage()));
        }
    }

    // Mettre à jour un utilisateur
    @PutMapping
    public ResponseEntity<?> updateUser(@RequestBody UserAccount userAccount) {
        try {
            // The whole account comes from the body; which record is updated and which fields are
            // kept is up to the service, and any failure is a 500.
            UserAccount updated = userAccountService.updateUserAccount(userAccount);
            return ResponseEntity.ok(updated);
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la mise à jour de l'utilisateur: " + e.getMessage()));
        }
    }

    // Désactiver un utilisateur
    @PutMapping("/{id}/disable")
    public ResponseEntity<?> disableUser(@PathVariable String id) {
        try {
            // Every failure of the service, whatever its type, is reported as a 500 because only
            // Exception is caught, unlike the association handlers that answer 404.
            UserAccount disabled = userAccountService.disableUser(id);
            return ResponseEntity.ok(disabled);
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la désactivation de l'utilisateur: " + e.getMessage()));
        }
    }
    
    // Activer un utilisateur
    @PutMapping("/{id}/enable")
    public ResponseEntity<?> enableUser(@PathVariable String id) {
        try {
            // Mirror of disableUser, with the same all-500 error handling.
            UserAccount enabled = userAccountService.enableUser(id);
            return ResponseEntity.ok(enabled);
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de l'activation de l'utilisateur: " + e.getMessage()));
        }
    }
    
    // Récupérer tous les roles d'un utilisateur
    @GetMapping("/{userId}/roles")
    public ResponseEntity<?> getAllRoleIdStructureId(@PathVariable String userId) {
        try {
            // The full list of role and structure pairs for the user is returned as is; no blank
            // check guards userId here.
            List<RoleIdStructureId> roles = userAccountService.getAllRoleIdStructureId(userId);
            return ResponseEntity.ok(roles);
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des rôles: " + e.getMessage()));
        }
    }
    
    // Récupérer le roleIdStructureId associé à un utilisateur et une structure
    @GetMapping("/{userId}/role-structure")
    public ResponseEntity<?> getRoleIdStructureIdByUserAndStructure(
            @PathVariable String userId,
            @RequestParam String structureId) {
        try {
            // structureId is a required query parameter, so Spring rejects a request without it;
            // these checks catch an empty or whitespace-only value that is present.
            if (userId == null || userId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST,
                            "L'identifiant de l'utilisateur est requis"));
            }
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST,
                            "L'identifiant de la structure est requis"));
            }
            
            List<RoleIdStructureId> roles = userAccountService
                    .getRoleIdStructureIdsByUserAccountIdAndStructureId(userId, structureId);
            
            // An empty result is answered as a 404 rather than as an empty list.
            if (roles.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND,
                            "Aucune association trouvée pour cet utilisateur et cette structure"));
            }
            
            // Only the first pair is returned even when the service finds several for this user
            // and structure, so which one the client gets depends on the order the service gives.
            return ResponseEntity.ok(roles.get(0));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération du rôle-structure: " + e.getMessage()));
        }
    }
    
    // Récupérer tous les départements d'un utilisateur
    @GetMapping("/{userId}/departements")
    public ResponseEntity<?> getAllDepartementStructureId(@PathVariable String userId) {
        try {
            // Same shape as getAllRoleIdStructureId, for department and structure pairs.
            List<DepartementStructureid> departements = userAccountService.getAllDepartementStructureId(userId);
            return ResponseEntity.ok(departements);
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des départements: " + e.getMessage()));
        }
    }
    
    // Changer le mot de passe de l'utilisateur
    @PutMapping("/{userId}/change-password")
    public ResponseEntity<?> changePassword(
            @PathVariable String userId,
            @RequestBody ChangePasswordRequest request) {
        try {
            if (userId == null || userId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST,
                            "L'identifiant de l'utilisateur est requis"));
            }
            // The new password must be present and not whitespace only; it is then passed
            // untrimmed, so surrounding spaces are kept.
            if (request == null || request.getNewPassword() == null || request.getNewPassword().trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST,
                            "Le nouveau mot de passe est requis"));
            }
            
            UserAccount updated = userAccountService.changePassword(userId, request.getNewPassword());
            return ResponseEntity.ok(updated);
        } catch (IllegalArgumentException e) {
            // Catch order decides the status: IllegalArgumentException, being a RuntimeException,
            // must come first to give 400, RemoteApiException keeps its own status and body, and
            // every other unchecked error falls to 404.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (RemoteApiException e) {
            return ResponseEntity.status(e.getStatus()).body(e.getBody());
        } catch (RuntimeException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            // Reached only by checked exceptions other than RemoteApiException.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors du changement de mot de passe: " + e.getMessage()));
        }
    }

}
