/*
 * Serves the REST endpoints for structures. It covers paged listings, lookup by id, create, full
 * update, the TVA patch, delete, linking two structures and per-user lists. Most handlers follow
 * the same path: reject blank required ids with a 400 ReponseError, build a Sort and PageRequest,
 * call StructureService, and turn any exception into a 500 whose message includes the exception
 * text. A structure with deleteAt set is answered as 404 by the get and update handlers. The
 * liaison listing first reads association rows to find the linked destination ids, then passes
 * them to the service.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.controllers.utils.Utils;
import com.pelralio.suite.store.dto.UpdateStructureTvaRequest;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.StructureAssocier;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.repositories.StructureAssocierRepository;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.services.StructureAssocierService;
import com.pelralio.suite.store.services.StructureService;

import jakarta.validation.Valid;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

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
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Contrôleur REST pour la gestion des structures
 * Exemple d'utilisation via cURL :
 * curl -X GET 'http://localhost:8080/api/structure?apiObjetId=123&currentStructureId=456&page=0&size=20&sortBy=name&isAscending=true&filter=test'
 */
@RestController
@RequestMapping("/api/structure")
@CrossOrigin(origins = "*")
public class StructureController {

    /**
     * Backs almost every endpoint: listings, lookup, create, update, TVA change, delete and the
     * per-user lists.
     */
    @Autowired
    private StructureService structureService;

    /**
     * Used only by the link endpoint to persist a new association.
     */
    @Autowired
    private StructureAssocierService structureAssocierService;

    /**
     * Queried directly by the liaison listing to collect the destination ids linked to the current
     * structure.
     */
    @Autowired
    private StructureAssocierRepository structureAssocierRepository;

    /**
     * Used only by the TVA patch, to reload and re-save the structure when displayTVA is supplied.
     */
    @Autowired
    private StructureRepository structureRepository;

    // ============================================================================
    // RÉCUPÉRATION DES STRUCTURES
    // ============================================================================

    @GetMapping
    public ResponseEntity<?> findAllStructures(
            @RequestParam String apiObjetId,
            @RequestParam String currentStructureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter) {

        // Everything, including building the PageRequest, runs inside this try. A negative page or
        // a size below 1 makes PageRequest.of throw, and that reaches the generic catch as a 500
        // rather than a 400.
        try {
            // Validation des paramètres obligatoires
            if (apiObjetId == null || apiObjetId.trim().isEmpty()) {
                // A required @RequestParam that is absent is already rejected by Spring before
                // this method runs, so this check catches values that are present but blank, such
                // as "   ".
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant apiObjetId est requis"));
            }

            if (currentStructureId == null || currentStructureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST,
                                "L'identifiant de la structure courante est requis"));
            }

            // Construction du tri
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt"); // Tri par défaut

            // A null or blank sortBy keeps the default of createAt descending.
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                // The converted name is used as the sort property, so it must match a Structure
                // property for the query to succeed.
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                // Only an explicit true gives ascending. Null or false gives descending, so
                // sortBy=name with no isAscending sorts names Z to A.
                Sort.Direction direction = (isAscending != null && isAscending)
                        ? Sort.Direction.ASC
                        : Sort.Direction.DESC;
                // Replaces the default sort entirely, so createAt is no longer used even as a
                // secondary key.
                sort = Sort.by(direction, camelCaseSortBy);
            }

            // Construction de la pagination
            Pageable pageable = PageRequest.of(page, size, sort);

            // Exécution de la recherche
            Page<Structure> structures = structureService.findAllStructures(
                    apiObjetId,
                    currentStructureId,
                    pageable,
                    filter);

            // The Page is returned as is, so the body carries the content together with its paging
            // metadata.
            return ResponseEntity.ok(structures);

        } catch (Exception e) {
            // Catches anything thrown by the service or the sort, including an invalid sort
            // property, and appends the exception message to the error text.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des structures: " + e.getMessage()));
        }
    }

    /**
     * Takes the same parameters as the main listing and applies no type criterion of its own.
     */
    @GetMapping("/by-type")
    public ResponseEntity<?> findAllStructuresByType(
            @RequestParam String apiObjetId,
            @RequestParam String currentStructureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter) {

        // Direct call to the main listing, so validation, sorting, paging and error mapping are
        // exactly the same as for GET /api/structure.
        return findAllStructures(apiObjetId, currentStructureId, page, size, sortBy, isAscending, filter);
    }

    /**
     * Uses the same validation, sorting and paging as the main listing, plus a lookup of the
     * structures linked from currentStructureId that is handed to the service.
     */
    @GetMapping("/liaison")
    public ResponseEntity<?> findAllStructuresLiason(
            @RequestParam String apiObjetId,
            @RequestParam String currentStructureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter) {

        // The association lookup sits inside the try, so a repository failure there also becomes a
        // 500.
        try {
            // Validation des paramètres obligatoires
            if (apiObjetId == null || apiObjetId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant apiObjetId est requis"));
            }

            // Must pass before the association query, which is keyed by this id. Source rows A→B,
            // A→C, A→B yield the list [B, C], because distinct keeps the first occurrence of each
            // id in encounter order.
            if (currentStructureId == null || currentStructureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST,
                                "L'identifiant de la structure courante est requis"));
            }

            // Récupérer les IDs de structures liées
            List<String> linkedStructureIds = structureAssocierRepository.findByStructureSourceId(currentStructureId)
                    .stream()
                    .map(StructureAssocier::getStructureDestinationId)
                    .distinct()
                    .collect(Collectors.toList());

            // Construction du tri
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt"); // Tri par défaut

            // Same rules as the main listing: blank sortBy keeps createAt descending, and only
            // isAscending=true sorts ascending.
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                Sort.Direction direction = (isAscending != null && isAscending)
                        ? Sort.Direction.ASC
                        : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }

            // Construction de la pagination
            Pageable pageable = PageRequest.of(page, size, sort);

            // Exécution de la recherche
            Page<Structure> structures = structureService.findAllStructuresLiason(apiObjetId, currentStructureId,
                    linkedStructureIds, pageable, filter);

            // Returns the service's page unchanged.
            return ResponseEntity.ok(structures);

        } catch (Exception e) {
            // Failures from the association lookup, the sort or the service all end here with the
            // same message prefix.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des structures: " + e.getMessage()));
        }
    }

    /**
     * Same validation, sorting and paging as the main listing. It goes through a separate service
     * method and passes no linked ids.
     */
    @GetMapping("/transfer")
    public ResponseEntity<?> findAllStructuresTransfer(
            @RequestParam String apiObjetId,
            @RequestParam String currentStructureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter) {

        try {
            // Validation des paramètres obligatoires
            if (apiObjetId == null || apiObjetId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant apiObjetId est requis"));
            }

            if (currentStructureId == null || currentStructureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST,
                                "L'identifiant de la structure courante est requis"));
            }

            // Construction du tri
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt"); // Tri par défaut

            // Sort construction is identical to the other listings, so a change to the sort rules
            // has to be repeated in every one of them.
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                Sort.Direction direction = (isAscending != null && isAscending)
                        ? Sort.Direction.ASC
                        : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }

            // Construction de la pagination
            Pageable pageable = PageRequest.of(page, size, sort);

            // Exécution de la recherche
            Page<Structure> structures = structureService.findAllStructuresTransfer(
                    apiObjetId,
                    currentStructureId,
                    pageable,
                    filter);

            return ResponseEntity.ok(structures);

        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des structures: " + e.getMessage()));
        }
    }

    /**
     * A structure whose deleteAt is set gets the same 404 body as a missing one, so callers cannot
     * tell the two cases apart.
     */
    @GetMapping("/{id}")
    public ResponseEntity<?> findStructureById(@PathVariable String id) {
        try {
            // Validation de l'ID
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            // The service returns an Optional. Presence alone is not enough, because deletion is
            // also checked through deleteAt.
            Optional<Structure> structureOpt = structureService.getStructureById(id);

            // A structure is returned only when it is both found and has a null deleteAt.
            if (structureOpt.isPresent()) {
                Structure structure = structureOpt.get();
                // Vérifier que la structure n'est pas supprimée
                if (structure.getDeleteAt() != null) {
                    return ResponseEntity.status(HttpStatus.NOT_FOUND)
                            .body(new ReponseError(HttpStatus.NOT_FOUND, "Structure introuvable"));
                }
                return ResponseEntity.ok(structure);
            } else {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, "Structure introuvable"));
            }

        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération de la structure: " + e.getMessage()));
        }
    }

    // ============================================================================
    // CRÉATION ET MODIFICATION
    // ============================================================================

    @PostMapping
    public ResponseEntity<?> insertStructure(@RequestBody @Valid Structure structure) {
        // Bean validation from @Valid runs before the method body, and its failures are handled by
        // Spring, not by these catch blocks. This adds a non-blank check on apiObjetId.
        try {
            // Validation supplémentaire
            if (structure.getApiObjetId() == null || structure.getApiObjetId().trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant apiObjetId est requis"));
            }

            // An IllegalArgumentException raised by the service is reported as a 400 with its own
            // message. Any other exception becomes a 500.
            Structure created = structureService.createStructure(structure);
            // Answers 201 with the entity as returned by the service, not the request body.
            return ResponseEntity.status(HttpStatus.CREATED).body(created);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la création de la structure: " + e.getMessage()));
        }
    }

    /**
     * Replaces the stored structure with the request body. Identity, creation date and TVA are
     * restored from the stored record, and a few fields fall back to stored values when the body
     * omits them.
     */
    @PutMapping("/{id}")
    public ResponseEntity<?> updateStructure(@PathVariable String id, @RequestBody @Valid Structure structure) {
        try {
            // Validation de l'ID
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            // Vérifier que la structure existe et n'est pas supprimée
            Optional<Structure> existingOpt = structureService.getStructureById(id);
            // A missing record is answered before any field is copied, so the service is never
            // called for an unknown id.
            if (existingOpt.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, "Structure introuvable"));
            }

            Structure existing = existingOpt.get();
            // A structure with deleteAt set is also answered 404, so a PUT cannot be used to bring
            // it back.
            if (existing.getDeleteAt() != null) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, "Structure introuvable"));
            }

            // Préserver certains champs qui ne doivent pas être écrasés
            structure.setId(id);
            // The path id has already replaced any id in the body. createAt is always taken from
            // the stored record, whatever the client sent.
            structure.setCreateAt(existing.getCreateAt());
            // The stored counter is kept only when the body omits it. Stored 42 with a null in the
            // body stays 42, while a body value of 7 replaces it with 7.
            if (structure.getFactureCounter() == null) {
                structure.setFactureCounter(existing.getFactureCounter());
            }
            // TVA is overwritten unconditionally here, so PATCH /{id}/tva is the only route in
            // this controller that changes it.
            structure.setTva(existing.getTva()); // Force la préservation de la TVA
            // displayTVA falls back to the stored value only when the body sends null.
            if (structure.getDisplayTVA() == null) {
                structure.setDisplayTVA(existing.getDisplayTVA());
            }

            // Every field not handled above is passed exactly as the body carried it.
            Structure updated = structureService.updateStructure(structure);
            return ResponseEntity.ok(updated);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la mise à jour de la structure: " + e.getMessage()));
        }
    }

    // ============================================================================
    // MISE À JOUR DE LA TVA ET MARGINS
    // ============================================================================

    @PatchMapping("/{id}/tva")
    public ResponseEntity<?> updateStructureTva(
            @PathVariable String id,
            @RequestBody @Valid UpdateStructureTvaRequest payload) {
        // No existence or deleteAt check happens here; that is left to the service. An
        // IllegalArgumentException from it is reported as a 400.
        try {
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            // Only the tva value from the payload is passed. displayTVA is applied in a separate
            // step afterwards.
            Structure updated = structureService.updateTvaAndRecomputeMargins(id, payload.getTva());
            
            // Mettre à jour displayTVA si fourni
            if (payload.getDisplayTVA() != null) {
                // Reloads the record after the service call so that displayTVA is written on top
                // of the persisted result, falling back to the service's returned object if the
                // lookup finds nothing.
                Structure fresh = structureRepository.findById(id).orElse(updated);
                fresh.setDisplayTVA(payload.getDisplayTVA());
                // This is a second save, and its result replaces the one from the service in the
                // response.
                updated = structureRepository.save(fresh);
            }
            
            return ResponseEntity.ok(updated);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la mise à jour de la TVA: " + e.getMessage()));
        }
    }

    /**
     * Only existence is checked. Unlike get and update, deleteAt is not inspected, so a structure
     * that already has it set still reaches deleteStructure.
     */
    @DeleteMapping("/{id}")
    public ResponseEntity<?> deleteStructure(@PathVariable String id) {
        try {
            // Validation de l'ID
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            // Vérifier que la structure existe
            Optional<Structure> structureOpt = structureService.getStructureById(id);
            if (structureOpt.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, "Structure introuvable"));
            }

            structureService.deleteStructure(id);
            // Answers 200 with an empty body.
            return ResponseEntity.ok().build();
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la suppression de la structure: " + e.getMessage()));
        }
    }

    // ============================================================================
    // LIAISON DE STRUCTURES
    // ============================================================================

    @PostMapping("/link")
    public ResponseEntity<?> linkStructureTogether(@RequestBody @Valid StructureAssocier structureAssocier) {
        // The four required ids are checked in order, and the first blank one decides the message.
        // If both source and destination are blank, only the source message is returned.
        try {
            // Validation des paramètres
            if (structureAssocier.getStructureSourceId() == null
                    || structureAssocier.getStructureSourceId().trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST,
                                "L'identifiant de la structure source est requis"));
            }

            if (structureAssocier.getStructureDestinationId() == null
                    || structureAssocier.getStructureDestinationId().trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST,
                                "L'identifiant de la structure destination est requis"));
            }

            if (structureAssocier.getApiObjetId() == null || structureAssocier.getApiObjetId().trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant apiObjetId est requis"));
            }

            if (structureAssocier.getUserId() == null || structureAssocier.getUserId().trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de l'utilisateur est requis"));
            }

            // Persistence and any further rules are left to the service. An
            // IllegalArgumentException from it becomes a 400 with its message.
            StructureAssocier created = structureAssocierService.linkStructureTogether(structureAssocier);
            // Answers 201 with the association as returned by the service.
            return ResponseEntity.status(HttpStatus.CREATED).body(created);

        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la liaison des structures: " + e.getMessage()));
        }
    }

    // ============================================================================
    // RÉCUPÉRATION MES STRUCTURES
    // ============================================================================

    @GetMapping("/my-structures")
    public ResponseEntity<?> getAllMyStructuresMongo(@RequestParam String userId) {
        // Returns the full, unpaged list from the service for this user.
        try {
            // Validation du userId
            if (userId == null || userId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de l'utilisateur est requis"));
            }

            List<Structure> structures = structureService.getAllMyStructuresMongo(userId);
            return ResponseEntity.ok(structures);
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des structures: " + e.getMessage()));
        }
    }

    /**
     * Spring prefers the literal segment "/user/no-associate" over this path variable, so that URL
     * goes to the paged handler below and never arrives here with userId "no-associate".
     */
    @GetMapping("/user/{userId}")
    public ResponseEntity<?> getAllStructuresByUserId(@PathVariable String userId) {
        try {
            // Validation du userId
            if (userId == null || userId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de l'utilisateur est requis"));
            }

            List<Structure> structures = structureService.getAllStructuresByUserId(userId);
            return ResponseEntity.ok(structures);
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des structures: " + e.getMessage()));
        }
    }

    /**
     * Paged and sorted by the same rules as the other listings, with createAt descending unless
     * sortBy is given. It takes no filter.
     */
    @GetMapping("/user/no-associate")
    public ResponseEntity<?> getAllStructuresNoByUserId(
            @RequestParam String userId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending) {

        try {
            // Validation du userId
            if (userId == null || userId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de l'utilisateur est requis"));
            }

            // Construction du tri
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt"); // Tri par défaut

            if (sortBy != null && !sortBy.trim().isEmpty()) {
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                Sort.Direction direction = (isAscending != null && isAscending)
                        ? Sort.Direction.ASC
                        : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }

            // Construction de la pagination
            Pageable pageable = PageRequest.of(page, size, sort);

            // Only the userId and the page request reach the service.
            Page<Structure> structures = structureService.getAllStructuresNoByUserId(userId, pageable);
            return ResponseEntity.ok(structures);
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des structures: " + e.getMessage()));
        }
    }
}
