/*
 * REST endpoints under /api/access-role to create, read, update, delete and check access roles.
 * Each handler first rejects blank inputs with a 400, then makes one or more calls to the injected
 * AccessRoleService and turns the result into an HTTP status. Failures are sent back as a
 * ReponseError body. Exceptions are caught inside each handler: IllegalArgumentException, or
 * IllegalStateException on delete, becomes 400, EntityNotFoundException becomes 404 where it is
 * caught, and anything else becomes 500 with the exception message appended. The two paged
 * listings build their sort the same way, with roleName ascending as the default.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.models.AccessRole;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.AccessRoleService;

import jakarta.persistence.EntityNotFoundException;
import jakarta.validation.Valid;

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
 * The wildcard CORS origin lets browser pages from any origin call every endpoint in this
 * controller.
 */
@RestController
@RequestMapping("/api/access-role")
@CrossOrigin(origins = "*")
public class AccessRoleController {

    /**
     * This is the controller's only state. It is set once through constructor injection and shared
     * by all handlers.
     */
    private final AccessRoleService accessRoleService;

    @Autowired
    public AccessRoleController(AccessRoleService accessRoleService) {
        this.accessRoleService = accessRoleService;
    }

    /**
     * Returns 200 with a plain confirmation string rather than the deleted role, so clients get no
     * entity back on success.
     */
    @DeleteMapping("/{id}")
    public ResponseEntity<?> deleteAccessRole(
            @PathVariable String id
            , @RequestParam(required = false) String structureId) {
        try {
            // Spring only matches the route with a non-empty segment, so this mainly catches
            // whitespace-only ids such as an encoded space, and returns 400 before any service
            // call.
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant du rôle est requis"));
            }
            

            // Any IllegalStateException thrown here is passed through as a 400 with the service's
            // own message. An EntityNotFoundException is replaced by a fixed "not found" text with
            // 404.
            accessRoleService.deleteAccessRole(id);
            return ResponseEntity.status(HttpStatus.OK).body("Rôle supprimé avec succès");
        } catch (IllegalStateException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, "Rôle non trouvé"));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la suppression du rôle: " + e.getMessage()));
        }
    }

    /**
     * If structureId is absent from the query, Spring rejects the request before this method runs,
     * so the blank check below only handles empty or whitespace values. page and size default to 0
     * and 20.
     */
    @GetMapping
    public ResponseEntity<?> findAllAccessRoles(
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending
            , @RequestParam(required = false) String filter) {
        try {
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            // This is the default order when no sortBy is given: roleName ascending.
            Sort sort = Sort.by(Sort.Direction.ASC, "roleName");
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                // Only an explicit isAscending=true gives ASC. A null or false value gives DESC.
                // For example, sortBy=roleName with no isAscending sorts descending, while
                // omitting sortBy sorts ascending.
                Sort.Direction direction = (isAscending != null && isAscending) ? 
                    Sort.Direction.ASC : Sort.Direction.DESC;
                sort = Sort.by(direction, sortBy);
            }
            
            // PageRequest.of throws IllegalArgumentException for a negative page or a size below
            // 1, for example page=-1 or size=0. That exception reaches the 400 branch rather than
            // the 500 one.
            Pageable pageable = PageRequest.of(page, size, sort);
            // filter may be null here. The structure scope, paging and sort are all handed to the
            // service in one call.
            Page<com.pelralio.suite.store.models.AccessRole> accessRoles = accessRoleService.findAllAccessRoles(structureId, pageable, filter);
            return ResponseEntity.ok(accessRoles);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la récupération des rôles: " + e.getMessage()));
        }
    }

    @GetMapping("/{id}")
    public ResponseEntity<?> getAccessRoleById(@PathVariable String id) {
        try {
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant du rôle est requis"));
            }
            
            // An empty Optional is the only not-found signal in this handler. Unlike update, there
            // is no EntityNotFoundException branch, so such an exception would surface as a 500.
            Optional<com.pelralio.suite.store.models.AccessRole> accessRoleOpt = accessRoleService.getAccessRoleById(id);
            if (accessRoleOpt.isPresent()) {
                return ResponseEntity.ok(accessRoleOpt.get());
            } else {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, "Rôle introuvable avec l'identifiant: " + id));
            }
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la récupération du rôle: " + e.getMessage()));
        }
    }

    @PostMapping
    public ResponseEntity<?> createAccessRole(@RequestBody @Valid com.pelralio.suite.store.models.AccessRole accessRole) {
        try {
            if (accessRole == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }
            
            // Whitespace-only names count as missing, for example "  " gives 400.
            if (accessRole.getRoleName() == null || accessRole.getRoleName().trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le nom du rôle est requis"));
            }
            
            // initialRoutes must be non-blank as well. The error text calls it the initial page.
            if (accessRole.getInitialRoutes() == null || accessRole.getInitialRoutes().trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "La page initiale est requise"));
            }
            
            // The name-uniqueness check runs only when structureId is set. A role with a null
            // structureId goes straight to creation without any duplicate lookup. The check and
            // the create are separate service calls.
            if (accessRole.getStructureId() != null && 
                accessRoleService.existsByRoleNameAndStructureId(accessRole.getRoleName(), accessRole.getStructureId())) {
                // A clash returns 409 and quotes the submitted name in the message.
                return ResponseEntity.status(HttpStatus.CONFLICT)
                        .body(new ReponseError(HttpStatus.CONFLICT, "Un rôle avec le nom '" + accessRole.getRoleName() + "' existe déjà dans cette structure"));
            }
            
            // The service's returned entity is sent with 201, not the request body, so any values
            // the service fills in are visible to the client.
            com.pelralio.suite.store.models.AccessRole createdAccessRole = accessRoleService.createAccessRole(accessRole);
            return ResponseEntity.status(HttpStatus.CREATED).body(createdAccessRole);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la création du rôle: " + e.getMessage()));
        }
    }

    /**
     * The checks run in a fixed order: id, body, existence, then fields. A missing role with an
     * invalid body therefore gets 404, not 400.
     */
    @PutMapping("/{id}")
    public ResponseEntity<?> updateAccessRole(@PathVariable String id, @RequestBody @Valid com.pelralio.suite.store.models.AccessRole accessRole) {
        try {
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant du rôle est requis"));
            }
            
            if (accessRole == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }
            
            // This lookup only confirms existence, and the fetched entity is discarded. The
            // request body, not a merge with the stored role, is what goes to the service.
            Optional<com.pelralio.suite.store.models.AccessRole> existingRoleOpt = accessRoleService.getAccessRoleById(id);
            if (existingRoleOpt.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, "Rôle introuvable avec l'identifiant: " + id));
            }
            
            // These are the same name and initialRoutes rules as on create. No duplicate-name
            // check is made on update.
            if (accessRole.getRoleName() == null || accessRole.getRoleName().trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le nom du rôle est requis"));
            }
            if (accessRole.getInitialRoutes() == null || accessRole.getInitialRoutes().trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "La page initiale est requise"));
            }
            
            // The path id overwrites any id in the body, so a body carrying another id still
            // updates the role named in the URL.
            accessRole.setId(id);
            
            com.pelralio.suite.store.models.AccessRole updatedAccessRole = accessRoleService.updateAccessRole(accessRole);
            return ResponseEntity.ok(updatedAccessRole);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la mise à jour du rôle: " + e.getMessage()));
        }
    }

    /**
     * structureId is optional here and changes which service lookup is used.
     */
    @GetMapping("/by-name/{roleName}")
    public ResponseEntity<?> getAccessRoleByRoleName(@PathVariable String roleName,
            @RequestParam(required = false) String structureId) {
        try {
            if (roleName == null || roleName.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le nom du rôle est requis"));
            }
            
            // A non-blank structureId selects the structure-scoped lookup. Otherwise the name is
            // looked up with no structure.
            Optional<com.pelralio.suite.store.models.AccessRole> accessRoleOpt = structureId != null && !structureId.trim().isEmpty()
                    ? accessRoleService.getAccessRoleByStructureIdAndRoleName(structureId, roleName)
                    : accessRoleService.getAccessRoleByRoleName(roleName);
            if (accessRoleOpt.isPresent()) {
                // The scoped result is checked again by exact equality with the query value. For
                // example, structureId "s1" against a role whose structureId is "s1" returns 200,
                // while a role with a null or different structureId returns 404. The untrimmed
                // query string is compared, so " s1" would not match "s1".
                if (structureId != null && !structureId.trim().isEmpty()) {
                    com.pelralio.suite.store.models.AccessRole role = accessRoleOpt.get();
                    if (!structureId.equals(role.getStructureId())) {
                        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                                .body(new ReponseError(HttpStatus.NOT_FOUND, "Rôle introuvable avec le nom '" + roleName + "' dans la structure spécifiée"));
                    }
                }
                // Without a structureId this returns whatever role the unscoped lookup found for
                // the name.
                return ResponseEntity.ok(accessRoleOpt.get());
            } else {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, "Rôle introuvable avec le nom: " + roleName));
            }
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la récupération du rôle: " + e.getMessage()));
        }
    }

    /**
     * Returns every role with no paging or structure filter, as a plain JSON array.
     */
    @GetMapping("/all")
    public ResponseEntity<?> getAllAccessRoles() {
        try {
            List<com.pelralio.suite.store.models.AccessRole> accessRoles = accessRoleService.getAllAccessRoles();
            return ResponseEntity.ok(accessRoles);
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la récupération des rôles: " + e.getMessage()));
        }
    }

    /**
     * This is the unpaged list for one structure. The service may signal bad input with
     * IllegalArgumentException, which becomes 400.
     */
    @GetMapping("/structure/{structureId}")
    public ResponseEntity<?> getAccessRolesByStructureId(@PathVariable String structureId) {
        try {
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            
            List<com.pelralio.suite.store.models.AccessRole> accessRoles = accessRoleService.getAccessRolesByStructureId(structureId);
            return ResponseEntity.ok(accessRoles);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la récupération des rôles: " + e.getMessage()));
        }
    }

    /**
     * Same sort and paging rules as the filtered listing, for example page=0 and size=20 with
     * roleName ascending by default, but with no filter parameter.
     */
    @GetMapping("/structure/{structureId}/page")
    public ResponseEntity<?> getAccessRolesByStructureIdPaged(@PathVariable String structureId, 
            @RequestParam(defaultValue = "0") int page, 
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending) {
        try {
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            
            Sort sort = Sort.by(Sort.Direction.ASC, "roleName");
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                Sort.Direction direction = (isAscending != null && isAscending) ? 
                    Sort.Direction.ASC : Sort.Direction.DESC;
                sort = Sort.by(direction, sortBy);
            }
            
            // Invalid page or size values cause PageRequest.of to throw, and that reaches the 400
            // branch.
            Pageable pageable = PageRequest.of(page, size, sort);
            Page<com.pelralio.suite.store.models.AccessRole> accessRoles = accessRoleService.getAccessRolesByStructureId(structureId, pageable);
            return ResponseEntity.ok(accessRoles);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la récupération des rôles: " + e.getMessage()));
        }
    }

    /**
     * Both path segments must be non-blank, and the structure id is checked first. The 404 message
     * quotes both values.
     */
    @GetMapping("/structure/{structureId}/name/{roleName}")
    public ResponseEntity<?> getAccessRoleByStructureIdAndRoleName(@PathVariable String structureId, 
            @PathVariable String roleName) {
        try {
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            
            if (roleName == null || roleName.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le nom du rôle est requis"));
            }
            
            // Unlike the by-name endpoint, this trusts the scoped lookup and makes no second
            // comparison of structureId.
            Optional<com.pelralio.suite.store.models.AccessRole> accessRoleOpt = accessRoleService.getAccessRoleByStructureIdAndRoleName(structureId, roleName);
            if (accessRoleOpt.isPresent()) {
                return ResponseEntity.ok(accessRoleOpt.get());
            } else {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, "Rôle introuvable avec le nom '" + roleName + "' dans la structure '" + structureId + "'"));
            }
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la récupération du rôle: " + e.getMessage()));
        }
    }

    /**
     * Both query parameters are required. Spring rejects a missing one before the method runs, and
     * the checks here reject blank values.
     */
    @GetMapping("/exists")
    public ResponseEntity<?> existsByRoleNameAndStructureId(@RequestParam String roleName, 
            @RequestParam String structureId) {
        try {
            if (roleName == null || roleName.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le nom du rôle est requis"));
            }
            
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            
            // The bare boolean is sent as the JSON body true or false with 200. A non-existing
            // role is not an error.
            boolean exists = accessRoleService.existsByRoleNameAndStructureId(roleName, structureId);
            return ResponseEntity.ok(exists);
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la vérification de l'existence du rôle: " + e.getMessage()));
        }
    }

    /**
     * Lists the roles linked to one user. A blank id gives 400, and any service failure gives 500.
     */
    @GetMapping("/user/{userId}")
    public ResponseEntity<?> getAllAccessRolesByUserId(@PathVariable String userId) {
        try {
            if (userId == null || userId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de l'utilisateur est requis"));
            }
            
            // An empty list is returned as is with 200, so a user with no roles is not reported as
            // not found.
            List<com.pelralio.suite.store.models.AccessRole> accessRoles = accessRoleService.getAllAccessRolesByUserId(userId);
            return ResponseEntity.ok(accessRoles);
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la récupération des rôles: " + e.getMessage()));
        }
    }
}
