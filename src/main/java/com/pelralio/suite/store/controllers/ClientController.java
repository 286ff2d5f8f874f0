package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.controllers.utils.Utils;
import com.pelralio.suite.store.models.Client;
import com.pelralio.suite.store.models.enums.ClientType;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.ClientService;

import jakarta.persistence.EntityNotFoundException;
import jakarta.validation.Valid;

import java.time.OffsetDateTime;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.format.annotation.DateTimeFormat;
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
 * REST endpoints for clients under /api/client, open to cross-origin requests from any origin.
 * Every handler returns ResponseEntity<?>, so the body is either the payload or a ReponseError.
 * Failures inside a handler are turned into a status code here and are not rethrown.
 */
@RestController
@RequestMapping("/api/client")
@CrossOrigin(origins = "*")
public class ClientController {

    /**
     * Set once by constructor injection and never reassigned.
     */
    private final ClientService clientService;
    
    @Autowired
    public ClientController(ClientService clientService) {
        this.clientService = clientService;
    }
    
    /**
     * Supprime un client par son identifiant
     * @param id L'identifiant du client à supprimer
     * @return Une réponse HTTP 200 si le client a été supprimé avec succès
     */
    @DeleteMapping("/{id}")
    public ResponseEntity<?> deleteClient(@PathVariable String id) {
        try {
            // A blank id, such as an encoded space in the path, gets 400 before the service is
            // called.
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant du client est requis"));
            }
            
            // The service signals a missing client by throwing EntityNotFoundException, which maps
            // to 404 below. On success the body is a plain confirmation string, not the deleted
            // client.
            clientService.deleteClient(id);
            return ResponseEntity.status(HttpStatus.OK).body("Client supprimé avec succès");
        } catch(EntityNotFoundException e) {
            // Only a missing client gives 404; every other failure falls through to the 500
            // handler.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch(Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                            "Erreur lors de la suppression du client: " + e.getMessage()));
        }
    }

    /**
     * Récupère tous les clients pour une structure
     * @param structureId L'identifiant de la structure
     * @param page Le numéro de page (commence à 0)
     * @param size La taille de la page
     * @param sortBy Le snake_case du champ sur lequel trier
     * @param isAscending Détermine si le tri est croissant
     * @param filter Un terme de filtre optionnel (null ou "" si non fourni)
     * @return Une page de clients
     */
    @GetMapping
    public ResponseEntity<?> findAllClients(
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter) {
        
        try {
            // structureId is a required request parameter, so Spring rejects a request without it
            // before this method runs. This check catches a value that is present but blank, such
            // as spaces only.
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            
            // Création du Sort par défaut ou personnalisé
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt"); // Tri par défaut
            
            // A custom sort replaces the default createAt ordering entirely. isAscending is read
            // only inside this branch, so it has no effect when sortBy is blank. A null
            // isAscending counts as descending.
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                // sortBy arrives in snake_case and is converted to the camelCase entity property
                // name, which is what Sort needs to match the field.
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                Sort.Direction direction = (isAscending != null && isAscending) 
                        ? Sort.Direction.ASC : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }
            
            // PageRequest.of throws IllegalArgumentException when page is negative or size is
            // below 1. So page=-1 or size=0 ends up in the IllegalArgumentException handler and
            // returns 400, not 500.
            Pageable pageable = PageRequest.of(page, size, sort);
            Page<Client> clients = clientService.findAllClients(structureId, pageable, filter);
            return ResponseEntity.ok(clients);
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from paging or from the service is answered with 400 and
            // the exception message. Java requires this handler to come before the generic
            // Exception one.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            // Any other failure becomes 500, with the exception message appended to the response
            // text.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                            "Erreur lors de la récupération des clients: " + e.getMessage()));
        }
    }
    
    /**
     * Récupère tous les clients avec option de filtrage par impayé
     * @param structureId L'identifiant de la structure
     * @param unPaid Option de filtrage par statut impayé
     * @param page Le numéro de page (commence à 0)
     * @param size La taille de la page
     * @param sortBy Le snake_case du champ sur lequel trier
     * @param isAscending Détermine si le tri est croissant
     * @param filter Un terme de filtre optionnel
     * @return Une page de clients
     */
    @GetMapping("/unpaid")
    public ResponseEntity<?> findAllClientsWithUnpaid(
            @RequestParam String structureId,
            @RequestParam(required = false) Boolean unPaid,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter) {
        
        try {
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            
            // Création du Sort par défaut ou personnalisé
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt"); // Tri par défaut
            
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                // Same sorting rule as findAllClients: snake_case field, descending unless
                // isAscending is true, createAt descending when sortBy is blank.
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                Sort.Direction direction = (isAscending != null && isAscending) 
                        ? Sort.Direction.ASC : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }
            
            Pageable pageable = PageRequest.of(page, size, sort);
            // unPaid is optional and passed on as received, including null. The service decides
            // what a null value means.
            Page<Client> clients = clientService.findAllClientsWithUnpaid(structureId, unPaid, pageable, filter);
            return ResponseEntity.ok(clients);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                            "Erreur lors de la récupération des clients: " + e.getMessage()));
        }
    }
    
    /**
     * Récupère les clients créés dans un intervalle de date
     * @param structureId L'identifiant de la structure
     * @param startDate Date de début
     * @param endDate Date de fin
     * @param page Le numéro de page (commence à 0)
     * @param size La taille de la page
     * @param sortBy Le snake_case du champ sur lequel trier
     * @param isAscending Détermine si le tri est croissant
     * @param filter Un terme de filtre optionnel
     * @return Une page de clients
     */
    @GetMapping("/date-range")
    public ResponseEntity<?> findAllClientsByCreateDateBetween(
            @RequestParam String structureId,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter) {
        
        try {
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            
            // Both dates are required parameters parsed as ISO date-times with an offset. Spring
            // rejects a value that does not parse before the method body runs.
            if (startDate == null || endDate == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Les dates de début et de fin sont requises"));
            }
            
            // Création du Sort par défaut ou personnalisé
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt"); // Tri par défaut
            
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                // Same sorting rule as findAllClients; the default createAt ordering applies when
                // sortBy is blank.
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                Sort.Direction direction = (isAscending != null && isAscending) 
                        ? Sort.Direction.ASC : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }
            
            Pageable pageable = PageRequest.of(page, size, sort);
            // The date interval is passed to the service as received. Whether the bounds are
            // inclusive, and what happens when startDate is after endDate, is up to the service.
            Page<Client> clients = clientService.findAllClientsByCreateDateBetween(
                    structureId, startDate, endDate, pageable, filter);
            return ResponseEntity.ok(clients);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                            "Erreur lors de la récupération des clients: " + e.getMessage()));
        }
    }
    
    /**
     * Récupère les clients par type spécifique
     * @param clientType Type de client
     * @param structureId L'identifiant de la structure
     * @param page Le numéro de page (commence à 0)
     * @param size La taille de la page
     * @param sortBy Le snake_case du champ sur lequel trier
     * @param isAscending Détermine si le tri est croissant
     * @param filter Un terme de filtre optionnel
     * @return Une page de clients
     */
    @GetMapping("/type/{clientType}")
    public ResponseEntity<?> findAllClientsByType(
            @PathVariable ClientType clientType,
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter) {
        
        try {
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            
            // Création du Sort par défaut ou personnalisé
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt"); // Tri par défaut
            
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                // Same sorting rule as findAllClients; isAscending is ignored without sortBy.
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                Sort.Direction direction = (isAscending != null && isAscending) 
                        ? Sort.Direction.ASC : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }
            
            Pageable pageable = PageRequest.of(page, size, sort);
            // clientType has already been converted from the path segment by Spring. A name that
            // is not a ClientType constant fails that conversion before this method runs.
            Page<Client> clients = clientService.findAllClientsByType(clientType, structureId, pageable, filter);
            return ResponseEntity.ok(clients);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                            "Erreur lors de la récupération des clients: " + e.getMessage()));
        }
    }
    
    /**
     * Récupère les clients par type avec option de filtrage par impayé
     * @param clientType Type de client
     * @param structureId L'identifiant de la structure
     * @param page Le numéro de page (commence à 0)
     * @param size La taille de la page
     * @param sortBy Le snake_case du champ sur lequel trier
     * @param unPaid Option de filtrage par statut impayé
     * @param isAscending Détermine si le tri est croissant
     * @param filter Un terme de filtre optionnel
     * @return Une page de clients
     */
    @GetMapping("/type/{clientType}/unpaid")
    public ResponseEntity<?> findAllClientsByTypeWithUnPaid(
            @PathVariable ClientType clientType,
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) Boolean unPaid,
            @RequestParam(required = false) Boolean isAscending,
            @RequestParam(required = false) String filter) {
        
        try {
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            
            // Création du Sort par défaut ou personnalisé
            Sort sort = Sort.by(Sort.Direction.DESC, "createAt"); // Tri par défaut
            
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                // Same sorting rule as findAllClients; isAscending is ignored without sortBy.
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                Sort.Direction direction = (isAscending != null && isAscending) 
                        ? Sort.Direction.ASC : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }
            
            Pageable pageable = PageRequest.of(page, size, sort);
            // Both clientType and the optional unPaid flag go to the service unchanged; unPaid may
            // be null.
            Page<Client> clients = clientService.findAllClientsByTypeWithUnpaid(
                    clientType, structureId, unPaid, pageable, filter);
            return ResponseEntity.ok(clients);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                            "Erreur lors de la récupération des clients: " + e.getMessage()));
        }
    }
    
    /**
     * Récupère un client par son ID
     * @param id L'identifiant du client
     * @return Le client trouvé ou une erreur 404
     */
    @GetMapping("/{id}")
    public ResponseEntity<?> getClientById(@PathVariable String id) {
        try {
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant du client est requis"));
            }
            
            Optional<Client> clientOpt = clientService.getClientById(id);
            
            // Here an empty Optional means not found and gets a 404 with the id in the message.
            // Delete and update rely on the service throwing EntityNotFoundException instead.
            if (clientOpt.isPresent()) {
                return ResponseEntity.ok(clientOpt.get());
            } else {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, "Client introuvable avec l'identifiant: " + id));
            }
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                            "Erreur lors de la récupération du client: " + e.getMessage()));
        }
    }
    
    /**
     * Crée un nouveau client
     * @param client Le client à créer
     * @return Le client créé
     */
    @PostMapping
    public ResponseEntity<?> createClient(@RequestBody @Valid Client client) {
        try {
            // With a required @RequestBody, Spring rejects a missing body and runs @Valid before
            // entry. These checks add a 400 for a body without a usable structureId.
            if (client == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }
            
            if (client.getStructureId() == null || client.getStructureId().trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            
            Client createdClient = clientService.createClient(client);
            // A successful creation answers 201 with the client returned by the service, not the
            // request body.
            return ResponseEntity.status(HttpStatus.CREATED).body(createdClient);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (DataIntegrityViolationException e) {
        	// Every DataIntegrityViolationException raised during creation gets the duplicate-name
        	// message and status 500, whichever constraint failed.
        	return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Un client avec ce nom existe dejas"));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                            "Erreur lors de la création du client: " + e.getMessage()));
        }
    }
    
    /**
     * Met à jour un client existant
     * @param id L'identifiant du client à mettre à jour
     * @param client Le client mis à jour
     * @return Le client mis à jour
     */
    @PutMapping("/{id}")
    public ResponseEntity<?> updateClient(
            @PathVariable String id,
            @RequestBody @Valid Client client) {
        try {
            if (id == null || id.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant du client est requis"));
            }
            
            // Same body guard as createClient, but structureId is not checked on update.
            if (client == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }
            
            // Assurer que l'ID dans le chemin correspond à l'ID dans l'objet client
            client.setId(id);
            
            // The path id has already overwritten any id sent in the body, so the service updates
            // the record named in the URL. The service reports an unknown id with
            // EntityNotFoundException (404) and bad input with IllegalArgumentException (400).
            Client updatedClient = clientService.updateClient(client);
            return ResponseEntity.ok(updatedClient);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                            "Erreur lors de la mise à jour du client: " + e.getMessage()));
        }
    }
    
    /**
     * Récupère ou crée le client "Divers" pour une structure
     * @param structureId L'identifiant de la structure
     * @return Le client Divers
     */
    @GetMapping("/divers")
    public ResponseEntity<?> getClientDivers(@RequestParam String structureId) {
        try {
            // Same blank-value guard as the listing endpoints; the parameter itself is required by
            // Spring.
            if (structureId == null || structureId.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }
            
            // Unlike the other GET handlers, this one calls a get-or-create service method, so a
            // request can write a record. An EntityNotFoundException from that method maps to 404.
            Client clientDivers = clientService.getOrCreateClientDivers(structureId);
            return ResponseEntity.ok(clientDivers);
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            // Errors from either lookup or creation share this message, since the service call
            // does both.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                            "Erreur lors de la récupération/création du client Divers: " + e.getMessage()));
        }
    }
}
