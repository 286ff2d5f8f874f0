/*
 * Serves REST endpoints for business types under two base paths, covering create, read, search,
 * update, delete and an availability toggle. Most read endpoints first check whether an optional
 * remote proxy is injected and enabled. If it is, they forward the GET to the matching path on the
 * remote and return its response; otherwise they call the local BusinessTypeService. Create,
 * update, delete, toggle, the available list, the advanced search and the category list always use
 * the local service. Every handler catches exceptions and turns them into a ReponseError body with
 * an HTTP status.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.models.BusinessTypeModel;
import com.pelralio.suite.store.models.enums.BusinessCategory;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.BusinessTypeService;
import com.pelralio.suite.store.services.RemoteApiProxyService;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import jakarta.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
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
 * Both base paths map to the same handlers, so "/api/business-type/{id}" and
 * "/api/business-types/{id}" behave identically; cross-origin requests are accepted from any
 * origin.
 */
@RestController
@RequestMapping({"/api/business-types", "/api/business-type"})
@CrossOrigin(origins = "*")
public class BusinessTypeController {

    // Injected through the constructor, so it is always present; it handles every local branch and
    // every write.
    private final BusinessTypeService businessTypeService;

    // With required = false, the field stays null when no RemoteApiProxyService bean exists, which
    // is why isRemoteEnabled checks for null.
    @Autowired(required = false)
    private RemoteApiProxyService remoteApiProxyService;

    @Autowired
    public BusinessTypeController(BusinessTypeService businessTypeService) {
        this.businessTypeService = businessTypeService;
    }

    // The null check runs first, so a missing proxy bean reads as "remote off" instead of throwing
    // a NullPointerException.
    private boolean isRemoteEnabled() {
        return remoteApiProxyService != null && remoteApiProxyService.isEnabled();
    }

    /**
     * Créer un nouveau type de business
     */
    @PostMapping
    public ResponseEntity<?> createBusinessType(@Valid @RequestBody BusinessTypeModel businessType) {
        // @Valid failures are raised by Spring before this method runs, so they never reach these
        // catch blocks. An IllegalArgumentException from the service returns its message with
        // status 400. Any other exception returns 500 with only the generic reason phrase.
        try {
            BusinessTypeModel createdBusinessType = businessTypeService.createBusinessType(businessType);
            return ResponseEntity.status(HttpStatus.CREATED).body(createdBusinessType);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, HttpStatus.INTERNAL_SERVER_ERROR.getReasonPhrase()));
        }
    }

    /**
     * Récupérer tous les types de business
     */
    @GetMapping
    public ResponseEntity<?> getAllBusinessTypes(@RequestParam Map<String, String> queryParams) {
        try {
            // Typed as a wildcard list because the remote body is untyped Object while the local
            // service returns models; both feed the same paging wrapper below.
            java.util.List<?> list;
            if (isRemoteEnabled()) {
                // Essaye de mapper sur un endpoint similaire côté remote
                String path = "/api/business-types";
                // si le paramètre available est présent, router vers available
                if (queryParams.containsKey("available")) {
                    // Only the key's presence is checked, so ?available=false also routes to the
                    // available path.
                    path = "/api/business-types/available";
                    // Dropped so the remote sees it only as the path, not as a query parameter;
                    // this edits the map Spring bound from the request.
                    queryParams.remove("available");
                }
                ResponseEntity<?> remoteRes = remoteApiProxyService.forwardGet(path, Object.class, queryParams);
                // A non-2xx remote response is passed straight back with its own status and body,
                // skipping the wrapper.
                if (!remoteRes.getStatusCode().is2xxSuccessful()) return remoteRes;
                Object body = remoteRes.getBody();
                // A bare list from the remote is wrapped below exactly like a local list, so both
                // modes return the same shape.
                if (body instanceof java.util.List<?>) {
                    list = (java.util.List<?>) body;
                } else if (body instanceof java.util.Map) {
                    // si le remote renvoie déjà un objet paginé, on le renvoie tel quel
                    return remoteRes;
                } else {
                    // Any other body, such as a null body or a scalar, is neither a list nor a map
                    // and yields 500.
                    return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                            .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Format de réponse inattendu pour /api/business-types"));
                }
            } else {
                list = businessTypeService.getAllBusinessTypes();
            }

            // Everything is reported as a single page whose size equals the total. With 3 items
            // this gives totalElements 3, totalPages 1, size 3, number 0, first and last true, and
            // empty false. With 0 items, totalPages is still 1 and empty is true.
            int total = list.size();
            Map<String, Object> paged = Map.of(
                    "content", list,
                    "totalElements", total,
                    "totalPages", 1,
                    "size", total,
                    "number", 0,
                    "first", true,
                    "last", true,
                    "empty", list.isEmpty()
            );
            return ResponseEntity.ok().body(paged);
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,HttpStatus.INTERNAL_SERVER_ERROR.getReasonPhrase()));
        }
    }

    /**
     * Récupérer un type de business par ID
     */
    @GetMapping("/{id}")
    public ResponseEntity<?> getBusinessTypeById(@PathVariable String id, @RequestParam Map<String, String> queryParams) {
        try {
            if (isRemoteEnabled()) {
                // The remote's status and body are returned as is, so a remote 404 passes through
                // in place of the local NOT_FOUND error below.
                String path = "/api/business-types/" + id;
                return remoteApiProxyService.forwardGet(path, Object.class, queryParams);
            }

            // An empty Optional from the service becomes 404 with the standard reason phrase.
            Optional<BusinessTypeModel> businessType = businessTypeService.getBusinessTypeById(id);
            if (businessType.isPresent()) {
                return ResponseEntity.ok().body(businessType.get());
            } else {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, HttpStatus.NOT_FOUND.getReasonPhrase()));
            }
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,HttpStatus.INTERNAL_SERVER_ERROR.getReasonPhrase()));
        }
    }

    /**
     * Récupérer un type de business par nom
     */
    @GetMapping("/name/{name}")
    public ResponseEntity<?> getBusinessTypeByName(@PathVariable String name, @RequestParam Map<String, String> queryParams) {
        try {
            if (isRemoteEnabled()) {
                // Same pass-through as the lookup by id: remote errors are returned unchanged.
                String path = "/api/business-types/name/" + name;
                return remoteApiProxyService.forwardGet(path, Object.class, queryParams);
            }
            // Local lookup by name; an absent result gives 404, as for the id lookup.
            Optional<BusinessTypeModel> businessType = businessTypeService.getBusinessTypeByName(name);
            if (businessType.isPresent()) {
                return ResponseEntity.ok().body(businessType.get());
            } else {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, HttpStatus.NOT_FOUND.getReasonPhrase()));
            }
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, HttpStatus.INTERNAL_SERVER_ERROR.getReasonPhrase()));
        }
    }

    /**
     * Récupérer tous les types de business disponibles
     */
    @GetMapping("/available")
    public ResponseEntity<?> getAvailableBusinessTypes() {
        try {
            // This path never consults the remote, even when it is enabled. In remote mode,
            // callers reach the remote available list through the root GET with an "available"
            // parameter.
            List<BusinessTypeModel> businessTypes = businessTypeService.getAvailableBusinessTypes();
            return ResponseEntity.ok().body(businessTypes);
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, HttpStatus.INTERNAL_SERVER_ERROR.getReasonPhrase()));
        }
    }

    /**
     * Récupérer les types de business par catégorie
     */
    @GetMapping("/category/{category}")
    public ResponseEntity<?> getBusinessTypesByCategory(@PathVariable BusinessCategory category, @RequestParam Map<String, String> queryParams) {
        try {
            if (isRemoteEnabled()) {
                // A category that does not convert to BusinessCategory is rejected by Spring
                // before this method runs. A valid one is appended to the path in its string form.
                String path = "/api/business-types/category/" + category;
                return remoteApiProxyService.forwardGet(path, Object.class, queryParams);
            }
            List<BusinessTypeModel> businessTypes = businessTypeService.getBusinessTypesByCategory(category);
            return ResponseEntity.ok().body(businessTypes);
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, HttpStatus.INTERNAL_SERVER_ERROR.getReasonPhrase()));
        }
    }

    /**
     * Récupérer les types de business par application
     */
    @GetMapping("/app/{appName}")
    public ResponseEntity<?> getBusinessTypesByAppName(@PathVariable String appName, @RequestParam Map<String, String> queryParams) {
        try {
            if (isRemoteEnabled()) {
                // appName is appended to the path as received, and the query parameters are
                // forwarded unchanged.
                String path = "/api/business-types/app/" + appName;
                return remoteApiProxyService.forwardGet(path, Object.class, queryParams);
            }
            List<BusinessTypeModel> businessTypes = businessTypeService.getBusinessTypesByAppName(appName);
            return ResponseEntity.ok().body(businessTypes);
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, HttpStatus.INTERNAL_SERVER_ERROR.getReasonPhrase()));
        }
    }

    /**
     * Rechercher des types de business
     */
    @GetMapping("/search")
    public ResponseEntity<?> searchBusinessTypes(@RequestParam Map<String, String> queryParams) {
        try {
            if (isRemoteEnabled()) {
                String path = "/api/business-types/search";
                // si on reçoit "search", on mappe vers "q"
                if (queryParams.containsKey("search") && !queryParams.containsKey("q")) {
                    // The remote search reads "q", so "search" is copied into it only when "q" is
                    // absent; "search" itself is still forwarded. For example, ?search=cafe is
                    // sent as q=cafe&search=cafe.
                    queryParams.put("q", queryParams.get("search"));
                }
                return remoteApiProxyService.forwardGet(path, Object.class, queryParams);
            }
            // Locally "q" takes precedence over "search". When neither is present, an empty string
            // is passed to the service.
            String term = queryParams.getOrDefault("q", queryParams.getOrDefault("search", ""));
            List<BusinessTypeModel> businessTypes = businessTypeService.searchBusinessTypes(term);
            return ResponseEntity.ok().body(businessTypes);
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, HttpStatus.INTERNAL_SERVER_ERROR.getReasonPhrase()));
        }
    }

    /**
     * Recherche avancée de types de business avec filtres
     */
    @GetMapping("/search/advanced")
    public ResponseEntity<?> searchBusinessTypesWithFilters(
            @RequestParam(required = false) BusinessCategory category,
            @RequestParam(required = false) Boolean available,
            @RequestParam(required = false) String appName,
            @RequestParam(required = false) String searchTerm) {
        try {
            // All four filters are optional, and each one that is absent reaches the service as
            // null; this endpoint is local only.
            List<BusinessTypeModel> businessTypes = businessTypeService.searchBusinessTypesWithFilters(category, available, appName, searchTerm);
            return ResponseEntity.ok().body(businessTypes);
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, HttpStatus.INTERNAL_SERVER_ERROR.getReasonPhrase()));
        }
    }

    /**
     * Mettre à jour un type de business
     */
    @PutMapping("/{id}")
    public ResponseEntity<?> updateBusinessType(@PathVariable String id, @Valid @RequestBody BusinessTypeModel businessType) {
        try {
            // Error mapping matches create: an IllegalArgumentException gives 400 with its
            // message, anything else gives 500.
            BusinessTypeModel updatedBusinessType = businessTypeService.updateBusinessType(id, businessType);
            return ResponseEntity.ok().body(updatedBusinessType);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, HttpStatus.INTERNAL_SERVER_ERROR.getReasonPhrase()));
        }
    }

    /**
     * Supprimer un type de business
     */
    @DeleteMapping("/{id}")
    public ResponseEntity<?> deleteBusinessType(@PathVariable String id) {
        try {
            // Success returns a plain text message, not the deleted model. An
            // IllegalArgumentException here is reported as 404 with no message text.
            businessTypeService.deleteBusinessType(id);
            return ResponseEntity.ok().body("Type de business supprimé avec succès");
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, HttpStatus.INTERNAL_SERVER_ERROR.getReasonPhrase()));
        }
    }

    /**
     * Activer/Désactiver un type de business
     */
    @PatchMapping("/{id}/toggle")
    public ResponseEntity<?> toggleBusinessTypeAvailability(@PathVariable String id) {
        try {
            // Returns the model as the service leaves it after toggling. An
            // IllegalArgumentException maps to 404, as in delete.
            BusinessTypeModel businessType = businessTypeService.toggleBusinessTypeAvailability(id);
            return ResponseEntity.ok().body(businessType);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, HttpStatus.INTERNAL_SERVER_ERROR.getReasonPhrase()));
        }
    }

    /**
     * Récupérer les catégories disponibles
     */
    @GetMapping("/categories")
    public ResponseEntity<?> getAvailableCategories() {
        try {
            // Lists every enum constant in declaration order; this is served locally whether or
            // not the remote is enabled.
            BusinessCategory[] categories = BusinessCategory.values();
            return ResponseEntity.ok().body(categories);
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, HttpStatus.INTERNAL_SERVER_ERROR.getReasonPhrase()));
        }
    }
}
