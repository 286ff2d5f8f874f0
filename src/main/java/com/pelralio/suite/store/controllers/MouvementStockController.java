/*
 * Serves REST endpoints under /api/mouvement-stock that list, look up, delete and record stock
 * movements for a structure, handing every operation to MouvementStockService. Each handler has
 * the same shape: check the request for missing or empty values and return 400 with a ReponseError
 * at the first failure, call one service method, then wrap its result as 200 or 201. Service
 * exceptions are mapped to responses: IllegalArgumentException becomes 400,
 * EntityNotFoundException becomes 404 where a handler catches it, and anything else becomes 500
 * with a French prefix. The only state is the injected services, so handlers are independent and
 * can be called in any order.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.dto.CreationProduitRequest;
import com.pelralio.suite.store.dto.DeleteFactureRequest;
import com.pelralio.suite.store.dto.DestockageRequest;
import com.pelralio.suite.store.dto.FindByRaisonTypeListRequest;
import com.pelralio.suite.store.dto.MouvementStockRequest;
import com.pelralio.suite.store.dto.RebonRequest;
import com.pelralio.suite.store.dto.TransfertRequest;
import com.pelralio.suite.store.dto.VenteRequest;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.InventaireStats;
import com.pelralio.suite.store.models.MouvementStock;
import com.pelralio.suite.store.models.enums.MouvementStockRaisonType;
import com.pelralio.suite.store.models.enums.MouvementStockType;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.EquipementService;
import com.pelralio.suite.store.services.MouvementStockService;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Because this is a RestController, each returned ResponseEntity body is written straight to the
 * response: objects such as Page or MouvementStock go through the message converters, and plain
 * String bodies are sent as text. The CrossOrigin setting lets browser pages from any origin call
 * these endpoints.
 */
@RestController
@RequestMapping("/api/mouvement-stock")
@CrossOrigin(origins = "*")
public class MouvementStockController {

    /**
     * Every handler delegates to this service, and the service is the only source of the
     * IllegalArgumentException and EntityNotFoundException that the catch blocks turn into 400 and
     * 404.
     */
    private final MouvementStockService mouvementStockService;
    private final EquipementService equipementService;

    /**
     * Spring supplies both services through this constructor, so the final fields are set once and
     * never change.
     */
    @Autowired
    public MouvementStockController(MouvementStockService mouvementStockService, EquipementService equipementService) {
        this.mouvementStockService = mouvementStockService;
        this.equipementService = equipementService;
    }

    /**
     * Paged listing of one structure's movements. When page or size is absent they default to 0
     * and 20. The sort field, the sort direction and the date bounds are optional and reach the
     * service as null when absent. The wildcard return type lets one method send either a Page or
     * a ReponseError.
     */
    @GetMapping
    public ResponseEntity<?> findMouvementStockByStructureId(@RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) OffsetDateTime startDate,
            @RequestParam(required = false) OffsetDateTime endDate) {
        try {
            // Spring rejects a missing structureId before this method runs, so this guard covers
            // an empty value such as "?structureId=" and stops it from reaching the service.
            if (structureId == null || structureId.isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            // Nulls for sortBy, isAscending, startDate and endDate are passed through unchanged,
            // so defaults for sorting and date range are the service's choice.
            Page<MouvementStock> result = mouvementStockService.findMouvementStockByStructureId(structureId, page, size,
                    sortBy, isAscending, startDate, endDate);
            return ResponseEntity.status(HttpStatus.OK).body(result);
        } catch (IllegalArgumentException e) {
            // The exception message becomes the client-facing error text as is, so messages thrown
            // by the service must be suitable for callers to read.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            // The message is the French prefix joined to e.getMessage(). If the exception has no
            // message, Java string concatenation appends the text "null", so the prefix is
            // followed by the literal word null.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la recherche des mouvements de stock: " + e.getMessage()));
        }
    }

    /**
     * Fetches one movement by id within a structure. Both the path id and the structureId query
     * value must be non-empty before the service is asked.
     */
    @GetMapping("/{id}")
    public ResponseEntity<?> findMouvementStockById(@PathVariable String id, @RequestParam String structureId) {
        try {
            // Only the empty string is handled here. The 400 is returned before structureId is
            // checked, so a request with both values empty reports the id first.
            if (id == null || id.isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant du mouvement de stock est requis"));
            }
            if (structureId == null || structureId.isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            // The service returns an Optional, which keeps absence out of the exception flow: an
            // empty result leads to the 404 below instead of to a catch block.
            Optional<MouvementStock> mouvementStock = mouvementStockService.findMouvementStockById(id, structureId);
            if (mouvementStock.isPresent()) {
                return ResponseEntity.status(HttpStatus.OK).body(mouvementStock.get());
            }
            // The 404 text repeats the requested id so the client can see which lookup failed.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, "Mouvement de stock introuvable avec l'identifiant: " + id));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            // This handler has no EntityNotFoundException branch. If the service threw one here it
            // would fall into this generic catch and become a 500; the only 404 this method
            // produces comes from the empty Optional.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la recherche du mouvement de stock: " + e.getMessage()));
        }
    }

    /**
     * Looks up a movement by equipment id within a structure. The service returns an Optional, so
     * at most one movement reaches the client here, not a list.
     */
    @GetMapping("/equipement/{equipementId}")
    public ResponseEntity<?> findMouvementStockByEquipementId(@PathVariable String equipementId,
            @RequestParam String structureId) {
        try {
            if (equipementId == null || equipementId.isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de l'équipement est requis"));
            }
            if (structureId == null || structureId.isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            // An empty Optional means no movement matched this equipment in this structure and
            // becomes the 404 below. A present value is returned with 200.
            Optional<MouvementStock> mouvementStock = mouvementStockService
                    .findMouvementStockByEquipementId(equipementId, structureId);
            if (mouvementStock.isPresent()) {
                return ResponseEntity.status(HttpStatus.OK).body(mouvementStock.get());
            }
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND,
                            "Aucun mouvement de stock trouvé pour l'équipement: " + equipementId));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la recherche du mouvement de stock: " + e.getMessage()));
        }
    }

    /**
     * Paged listing filtered by one reason type. Spring converts mouvementRaisonType from its
     * query text to the enum constant with the same name. An unknown name fails during argument
     * binding, before this body runs, so the catch blocks below never see that error.
     */
    @GetMapping("/by-raison-type")
    public ResponseEntity<?> findMouvementStockByMouvementRaisonType(@RequestParam String structureId,
            @RequestParam MouvementStockRaisonType mouvementRaisonType,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) OffsetDateTime startDate,
            @RequestParam(required = false) OffsetDateTime endDate) {
        try {
            if (structureId == null || structureId.isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            // Guards the enum before the service call, so a null reason type yields a clear 400
            // instead of whatever the service would do with it.
            if (mouvementRaisonType == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le type de raison du mouvement est requis"));
            }
            // The service takes the reason type first and the structureId second, which is not the
            // order of the query parameters. Any change to either signature must keep these
            // positions aligned, because both identifiers are Strings or enums that the compiler
            // cannot tell apart by position here.
            Page<MouvementStock> result = mouvementStockService.findMouvementStockByMouvementRaisonType(
                    mouvementRaisonType, structureId, page, size, sortBy, isAscending, startDate, endDate);
            return ResponseEntity.status(HttpStatus.OK).body(result);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la recherche des mouvements de stock: " + e.getMessage()));
        }
    }

    /**
     * POST search that takes its main criteria (structure, reason-type list, paging, sorting, text
     * filter, dates) from the JSON body and four optional id lists from the query string. Spring
     * fills each list from repeated parameters or comma-separated values, and an absent list
     * arrives as null.
     */
    @PostMapping("/by-raison-type-list")
    public ResponseEntity<?> findMouvementStockByMouvementRaisonTypeList(@RequestBody FindByRaisonTypeListRequest request,
            @RequestParam(required = false) List<String> userIds,
            @RequestParam(required = false) List<String> clientIds,
            @RequestParam(required = false) List<String> categoryIds,
            @RequestParam(required = false) List<String> equipementIds) {

        try {
            // Guards the body before any getter is called, so a null request yields a 400 instead
            // of a NullPointerException that would land in the 500 branch.
            if (request == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }
            if (request.getStructureId() == null || request.getStructureId().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            // An empty reason-type list is rejected as firmly as a null one, so the service always
            // receives at least one reason type.
            if (request.getMouvementRaisonTypes() == null || request.getMouvementRaisonTypes().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST,
                                "La liste des types de raison du mouvement est requise"));
            }
            // Paging, sort and filter values come from the body getters as they are. The four
            // query-string lists follow in the fixed order users, clients, categories, equipments,
            // and any of them may be null.
            Page<MouvementStock> result = mouvementStockService.findMouvementStockByMouvementRaisonTypeList(
                    request.getMouvementRaisonTypes(),
                    request.getStructureId(),
                    request.getPage(),
                    request.getSize(),
                    request.getSortBy(),
                    request.getIsAscending(),
                    request.getFilter(),
                    request.getStartDate(),
                    request.getEndDate(),
                    userIds, clientIds, categoryIds, equipementIds);
            return ResponseEntity.status(HttpStatus.OK).body(result);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la recherche des mouvements de stock: " + e.getMessage()));
        }
    }

    /**
     * Paged listing filtered by one movement type. It mirrors the reason-type endpoint: the enum
     * is bound by constant name and both structureId and mouvementType must be present.
     */
    @GetMapping("/by-type")
    public ResponseEntity<?> findMouvementStockByMouvementType(@RequestParam String structureId,
            @RequestParam MouvementStockType mouvementType,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) OffsetDateTime startDate,
            @RequestParam(required = false) OffsetDateTime endDate) {
        try {
            if (structureId == null || structureId.isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            // Checked after structureId, so a request missing both reports the structure first.
            if (mouvementType == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le type de mouvement est requis"));
            }
            // As with the reason-type search, the enum comes before structureId in the service
            // call, followed by the paging, sort and date arguments in the same order as the other
            // list endpoints.
            Page<MouvementStock> result = mouvementStockService.findMouvementStockByMouvementType(
                    mouvementType, structureId, page, size, sortBy, isAscending, startDate, endDate);
            return ResponseEntity.status(HttpStatus.OK).body(result);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la recherche des mouvements de stock: " + e.getMessage()));
        }
    }

    /**
     * Paged listing that needs both a movement type and a reason type. The three guards below run
     * in order structure, type, reason, and the first failure decides the single error returned.
     */
    @GetMapping("/by-type-and-raison")
    public ResponseEntity<?> findMouvementStockByMouvementTypeAndMouvementRaisonType(@RequestParam String structureId,
            @RequestParam MouvementStockType mouvementType,
            @RequestParam MouvementStockRaisonType mouvementRaisonType,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) OffsetDateTime startDate,
            @RequestParam(required = false) OffsetDateTime endDate) {
        try {
            if (structureId == null || structureId.isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            if (mouvementType == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le type de mouvement est requis"));
            }
            if (mouvementRaisonType == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le type de raison du mouvement est requis"));
            }
            // The service expects movement type, reason type, then structureId, then paging, sort
            // and date bounds. Swapping the two enums would not compile because their types
            // differ, but the String and date arguments rely on position.
            Page<MouvementStock> result = mouvementStockService.findMouvementStockByMouvementTypeAndMouvementRaisonType(
                    mouvementType, mouvementRaisonType, structureId, page, size, sortBy, isAscending, startDate,
                    endDate);
            return ResponseEntity.status(HttpStatus.OK).body(result);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la recherche des mouvements de stock: " + e.getMessage()));
        }

    }

    /**
     * Paged inventory statistics over a required time window. Unlike the movement listings, start
     * and end are required and parsed as ISO date-times, and an unparsable value is rejected by
     * Spring before the body runs. The supplier filter must be sent under the query name
     * fourniseurIds, exactly as spelled here.
     */
    @GetMapping("/inventaire-stats")
    public ResponseEntity<?> findAllInventaireStats(
            @RequestParam String structureId,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime start,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime end,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter,
            @RequestParam(required = false) List<String> categoryIds,
            @RequestParam(required = false) List<String> departementIds,
            @RequestParam(required = false) List<String> fourniseurIds) {
        try {
            if (structureId == null || structureId.isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            // A single message covers both bounds, so the client is not told which one is missing.
            // Nothing here checks that start precedes end; any such rule is left to the service.
            if (start == null || end == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Les dates de début et de fin sont requises"));
            }
            // The service returns a Page of InventaireStats, not MouvementStock. Its arguments
            // start with the two bounds, then the structure, then paging, sort, text filter and
            // the three optional id lists in category, department, supplier order.
            Page<InventaireStats> result = mouvementStockService.findAllInventaireStats(start, end, structureId, page,
                    size, sortBy, isAscending, filter, categoryIds, departementIds, fourniseurIds);
            return ResponseEntity.status(HttpStatus.OK).body(result);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des statistiques d'inventaire: " + e.getMessage()));
        }
    }

    /**
     * Deletes one movement scoped to a structure. Unlike the read-by-id endpoint, this one maps
     * EntityNotFoundException to 404, so a missing movement is reported through the service's
     * exception and not through an Optional.
     */
    @DeleteMapping("/{id}")
    public ResponseEntity<?> deleteMouvementStock(@PathVariable String id, @RequestParam String structureId) {
        try {
            if (id == null || id.isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant du mouvement de stock est requis"));
            }
            if (structureId == null || structureId.isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            // The service returns nothing, so success is signalled only by the absence of an
            // exception. The fixed French text body is sent only after the call returns normally.
            mouvementStockService.deleteMouvementStock(id, structureId);
            return ResponseEntity.status(HttpStatus.OK).body("Mouvement de stock supprimé avec succès");
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la suppression du mouvement de stock: " + e.getMessage()));
        }
    }

    /**
     * Records a stock addition from a MouvementStockRequest. Apart from the null-body guard, all
     * validation of the request's fields is left to the service, whose IllegalArgumentException
     * and EntityNotFoundException map to 400 and 404.
     */
    @PostMapping
    public ResponseEntity<?> ajoutStock(@RequestBody MouvementStockRequest request) {
        try {
            if (request == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }
            // The created movement is returned with 201 Created, matching
            // insertMouvementStockCreationProduit; the other insert endpoints reply 200.
            MouvementStock createdMouvementStock = mouvementStockService.ajoutStock(request);
            return ResponseEntity.status(HttpStatus.CREATED).body(createdMouvementStock);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de l'ajout de stock: " + e.getMessage()));
        }
    }

    /**
     * Records sale movements for a list of detail lines. The body must carry non-empty details, an
     * employee and a structure. The reply body is the service's boolean, not the created
     * movements.
     */
    @PostMapping("/vente")
    public ResponseEntity<?> insertMouvementStockVente(@RequestBody VenteRequest request) {
        try {
            if (request == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }
            // Detail lines are checked first, so a body lacking details, employee and structure
            // reports only the missing details.
            if (request.getDetails() == null || request.getDetails().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "La liste des détails est requise"));
            }
            if (request.getEmployerId() == null || request.getEmployerId().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'employé est requis"));
            }
            if (request.getStructureId() == null || request.getStructureId().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "La structure est requise"));
            }
            // The Boolean flag is reduced to a primitive without risking an unboxing
            // NullPointerException: null becomes false, TRUE becomes true and FALSE becomes false,
            // because the right-hand side is evaluated only when the value is not null.
            boolean result = mouvementStockService.insertMouvementStockVente(
                    request.getIsRetraitNegative() != null && request.getIsRetraitNegative(), request.getEmployerId(),
                    request.getStructureId(), request.getApiObjetId(), request.getDetails());
            // The boolean is sent with 200 whatever its value, so a false result from the service
            // still arrives as a successful HTTP response and the client must read the body.
            return ResponseEntity.status(HttpStatus.OK).body(result);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de l'insertion des mouvements de vente: " + e.getMessage()));
        }
    }

    /**
     * Removes the movements linked to an invoice through a POST whose JSON body carries the
     * details, employee, structure and API object id. It validates the same three fields as the
     * sale endpoint.
     */
    @PostMapping("/delete-facture")
    public ResponseEntity<?> deleteMouvementFacture(@RequestBody DeleteFactureRequest request) {
        try {
            if (request == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }
            if (request.getDetails() == null || request.getDetails().isEmpty()) { 
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "La liste des détails est requise"));
            }
            if (request.getEmployerId() == null || request.getEmployerId().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'employé est requis"));
            }
            if (request.getStructureId() == null || request.getStructureId().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "La structure est requise"));
            }
            // Unlike the sale call, there is no negative-withdrawal flag here. The service gets
            // employee, structure, API object id and details in that order and returns a boolean
            // that is sent with 200.
            boolean result = mouvementStockService.deleteMouvementFacture(request.getEmployerId(),
                request.getStructureId(), request.getApiObjetId(), request.getDetails());
            return ResponseEntity.status(HttpStatus.OK).body(result);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la suppression des mouvements de facture: " + e.getMessage()));
        }
    }
    
    /**
     * Records destocking movements from a DestockageRequest. After the usual checks on details,
     * employee and structure, the service returns the list of Equipement entries it produced, and
     * that list is the response body.
     */
    @PostMapping("/destockage")
    public ResponseEntity<?> insertMouvementStockDestockage(@RequestBody DestockageRequest request) {
        try {
            if (request == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }
            if (request.getDetails() == null || request.getDetails().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "La liste des détails est requise"));
            }
            if (request.getEmployerId() == null || request.getEmployerId().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'employé est requis"));
            }
            if (request.getStructureId() == null || request.getStructureId().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "La structure est requise"));
            }
            // The apiObjetId is passed without any check, so it may be null or empty when the
            // service receives it.
            List<Equipement> result = mouvementStockService.insertMouvementStockDestockage(request.getEmployerId(),
                    request.getStructureId(), request.getApiObjetId(), request.getDetails());
            return ResponseEntity.status(HttpStatus.OK).body(result);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de l'insertion des mouvements de destockage: " + e.getMessage()));
        }
    }

    /**
     * Records damage movements. It reuses VenteRequest but reads only details, employee, structure
     * and apiObjetId; the negative-withdrawal flag that the sale endpoint uses is not read here.
     */
    @PostMapping("/avarie")
    public ResponseEntity<?> insertMouvementStockAvarie(@RequestBody VenteRequest request) {
        try {
            if (request == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }
            if (request.getDetails() == null || request.getDetails().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "La liste des détails est requise"));
            }
            if (request.getEmployerId() == null || request.getEmployerId().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'employé est requis"));
            }
            if (request.getStructureId() == null || request.getStructureId().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "La structure est requise"));
            }
            // The same four-argument order as destocking: employee, structure, API object id,
            // details. The resulting Equipement list is returned with 200.
            List<Equipement> result = mouvementStockService.insertMouvementStockAvarie(request.getEmployerId(),
                    request.getStructureId(), request.getApiObjetId(), request.getDetails());
            return ResponseEntity.status(HttpStatus.OK).body(result);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de l'insertion des mouvements d'avarie: " + e.getMessage()));
        }
    }
    
    /**
     * Records restocking movements. It shares DestockageRequest and the same three checks with the
     * destocking endpoint and differs only in the service method it calls.
     */
    @PostMapping("/restockage")
    public ResponseEntity<?> insertMouvementStockRestockage(@RequestBody DestockageRequest request) {
        try {
            if (request == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }
            if (request.getDetails() == null || request.getDetails().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "La liste des détails est requise"));
            }
            if (request.getEmployerId() == null || request.getEmployerId().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'employé est requis"));
            }
            if (request.getStructureId() == null || request.getStructureId().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "La structure est requise"));
            }
            // Returns the Equipement list from the service; an empty list still produces a 200
            // response.
            List<Equipement> result = mouvementStockService.insertMouvementStockRestockage(request.getEmployerId(), 
            request.getStructureId(), request.getApiObjetId(), request.getDetails());
            return ResponseEntity.status(HttpStatus.OK).body(result);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de l'insertion des mouvements de restockage: " + e.getMessage()));
        }
    }

    /**
     * Transfers stock from one structure to another. The checks run in order details, source,
     * target, employee, and the first failure decides the 400 message. Nothing here compares the
     * source and the target.
     */
    @PostMapping("/transfert")
    public ResponseEntity<?> insertMouvementStockTransfert(@RequestBody TransfertRequest request) {
        try {
            if (request == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }
            if (request.getDetails() == null || request.getDetails().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "La liste des détails est requise"));
            }
            if (request.getStructureSourceId() == null || request.getStructureSourceId().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure source est requis"));
            }
            if (request.getStructureTargetId() == null || request.getStructureTargetId().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure target est requis"));
            }
            if (request.getEmployerId() == null || request.getEmployerId().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'employé est requis"));
            }
            // The service takes source, target, employee, API object id, then details, which is
            // not the order used by the single-structure endpoints, where the employee comes
            // first.
            List<Equipement> result = mouvementStockService.insertMouvementStockTransfert(request.getStructureSourceId(),
            request.getStructureTargetId(), request.getEmployerId(), request.getApiObjetId(), request.getDetails());
            return ResponseEntity.status(HttpStatus.OK).body(result);
        } catch (IllegalArgumentException e) {
            // Each catch in this handler prints the stack trace to standard error before building
            // the response, which the other handlers do not do. The HTTP status and body are the
            // same as elsewhere.
            e.printStackTrace();
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            e.printStackTrace();
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de l'insertion des mouvements de transfert: " + e.getMessage()));
        }
    }

    /**
     * Transfer from one source to several targets, using the same TransfertRequest but reading its
     * target-id list instead of the single target id. Only the body and the details are checked
     * here; source, targets and employee go to the service as given, so any check on them is left
     * to the service.
     */
    @PostMapping("/transfert-rapide")
    public ResponseEntity<?> insertMouvementStockTransfertMultipleStructure(@RequestBody TransfertRequest request) {
        try {
            if (request == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }
            if (request.getDetails() == null || request.getDetails().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "La liste des détails est requise"));
            }
            // A null or empty target list reaches the service unchanged. Any rejection of it must
            // come back as IllegalArgumentException to produce a 400; otherwise its outcome
            // depends on the service.
            List<Equipement> result = mouvementStockService.insertMouvementStockTransfertMultipleStructure(request.getStructureSourceId(),
            request.getStructureTargetIds(), request.getEmployerId(), request.getApiObjetId(), request.getDetails());
            return ResponseEntity.status(HttpStatus.OK).body(result);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de l'insertion des mouvements de transfert: " + e.getMessage()));
        }
    }

    /**
     * Records product-return movements from a VenteRequest, with the same checks on details,
     * employee and structure as the sale endpoint. It returns the Equipement list rather than a
     * boolean.
     */
    @PostMapping("/retour-produit")
    public ResponseEntity<?> insertMouvementStockRetourProduit(@RequestBody VenteRequest request) {
        try {
            if (request == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }
            if (request.getDetails() == null || request.getDetails().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "La liste des détails est requise"));
            }
            if (request.getEmployerId() == null || request.getEmployerId().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'employé est requis"));
            }
            if (request.getStructureId() == null || request.getStructureId().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "La structure est requise"));
            }
            // Argument order is employee, structure, API object id, details; the
            // negative-withdrawal flag in the request is not used.
            List<Equipement> result = mouvementStockService.insertMouvementStockRetourProduit(request.getEmployerId(), request.getStructureId(), request.getApiObjetId(), request.getDetails());
            return ResponseEntity.status(HttpStatus.OK).body(result);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de l'insertion des mouvements de retour produit: " + e.getMessage()));
        }
    }

    /**
     * Records expiry movements. It has the same checks and argument order as the return and damage
     * endpoints, and only the service method and the 500 prefix differ.
     */
    @PostMapping("/peremption")
    public ResponseEntity<?> insertMouvementStockPeremption(@RequestBody VenteRequest request) {
        try {
            if (request == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }
            if (request.getDetails() == null || request.getDetails().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "La liste des détails est requise"));
            }
            if (request.getEmployerId() == null || request.getEmployerId().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'employé est requis"));
            }
            if (request.getStructureId() == null || request.getStructureId().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "La structure est requise"));
            }
            // The Equipement list from the service is returned with 200.
            List<Equipement> result = mouvementStockService.insertMouvementStockPeremption(request.getEmployerId(), request.getStructureId(), request.getApiObjetId(), request.getDetails()); 
            return ResponseEntity.status(HttpStatus.OK).body(result);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de l'insertion des mouvements de péremption: " + e.getMessage()));
        }
    }
    
    /**
     * Records the movement for creating a product. The request carries one detail instead of a
     * list, so the guard below tests only for null and there is no emptiness check.
     */
    @PostMapping("/creation-produit")
    public ResponseEntity<?> insertMouvementStockCreationProduit(@RequestBody CreationProduitRequest request) {
        try {
            if (request == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }
            // A missing single detail gives its own message, distinct from the "details list"
            // message of the multi-line endpoints.
            if (request.getDetail() == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le détail est requis"));
            }
            if (request.getEmployerId() == null || request.getEmployerId().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'employé est requis"));
            }
            if (request.getStructureId() == null || request.getStructureId().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "La structure est requise"));
            }
            // The single created MouvementStock is returned with 201 Created, like the generic
            // stock addition.
            MouvementStock result = mouvementStockService.insertMouvementStockCreationProduit(request.getEmployerId(), request.getStructureId(), request.getApiObjetId(), request.getDetail());
            return ResponseEntity.status(HttpStatus.CREATED).body(result);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de l'insertion du mouvement de création produit: " + e.getMessage()));
        }
    }

    /**
     * Runs a stock regression for a structure using query parameters only. isAllEquipement
     * defaults to true when absent, and equipementIds is optional and null when absent. Nothing
     * here requires ids when isAllEquipement is false; that combination is left to the service.
     */
    @PostMapping("/regressement")
    public ResponseEntity<?> regressement(@RequestParam String structureId, 
    @RequestParam(required = false) List<String> equipementIds, 
    @RequestParam(required = false, defaultValue = "true") boolean isAllEquipement) {
        try {
            if (structureId == null || structureId.isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            // The service returns nothing, so the fixed success text is sent only when no
            // exception is thrown. This handler has no 404 branch, so an EntityNotFoundException
            // would become a 500.
            mouvementStockService.regressement(structureId, equipementIds, isAllEquipement);
            return ResponseEntity.status(HttpStatus.OK).body("Régression de stock effectuée avec succès");
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la régression de stock: " + e.getMessage()));
        }
    }
    
    /**
     * Creates a rebon for one equipment in a structure. The equipment, structure and employee must
     * be non-empty, and they are checked in that order. apiObjetId is optional.
     */
    @PostMapping("/rebon")
    public ResponseEntity<?> rebon(@RequestBody RebonRequest request) {
        try {
            if (request == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }
            if (request.getEquipementId() == null || request.getEquipementId().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de l'équipement est requis"));
            }
            if (request.getStructureId() == null || request.getStructureId().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            if (request.getEmployerId() == null || request.getEmployerId().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'employé est requis"));
            }
            // The service takes equipment, structure, employee, then API object id, an order
            // different from the other endpoints, where the employee or the structure comes first.
            MouvementStock result = mouvementStockService.rebon(request.getEquipementId(), request.getStructureId(), request.getEmployerId(), request.getApiObjetId());
            // The created movement is returned with 200, not the 201 used by the other creation
            // endpoints, so clients must not rely on 201 to detect success here.
            return ResponseEntity.status(HttpStatus.OK).body(result);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la création du rebon: " + e.getMessage()));
        }
    }

}
