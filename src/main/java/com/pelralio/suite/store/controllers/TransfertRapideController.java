/*
 * Read-only endpoints under /api/transfert-web that return transfer information for a structure
 * from TransfertWebService. Each handler rejects a blank structureId with a 400 ReponseError, then
 * builds an unsorted PageRequest from page and size and returns the service result as 200. None of
 * them catches exceptions, so failures from the service or from PageRequest.of, for example a
 * negative page, go to Spring's default error handling.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.dto.TransfertWeb;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.TransfertWebService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/transfert-web")
@CrossOrigin(origins = "*")

public class TransfertRapideController {

    /**
     * Field injection on a package-private field, shared by all three handlers.
     */
    @Autowired
    TransfertWebService transfertWebService;

    /**
     * The only handler here whose service call returns a list of TransfertWeb rather than a single
     * one.
     */
    @GetMapping("/get-all-equipement-source-id")
    public ResponseEntity<?> getAllEquipementTransfertVSourceId(
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String filter) {
        if (structureId == null || structureId.trim().isEmpty()) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
        }

        // Unsorted, so the order of results is left entirely to the service.
        Pageable pageable = PageRequest.of(page, size);
        List<TransfertWeb> transfertInformations = transfertWebService
                .getTransfertInformationsVSourceId(structureId, pageable);
        return ResponseEntity.ok(transfertInformations);
    }

    /**
     * withEquipement is false when the parameter is absent, and is passed to the service together
     * with filter.
     */
    @GetMapping("/get-all-equipement")
    public ResponseEntity<?> getAllEquipementTransfert(
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String filter,
            @RequestParam(required = false, defaultValue = "false") boolean withEquipement) {
        if (structureId == null || structureId.trim().isEmpty()) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
        }

        Pageable pageable = PageRequest.of(page, size);
        TransfertWeb transfertInformations = transfertWebService.getTransfertInformationsVAll(structureId, pageable,
                filter, withEquipement);
        return ResponseEntity.ok(transfertInformations);
    }

    /**
     * equipIds is required. Spring binds a comma-separated value or repeated parameters into the
     * list, and rejects the request before this method when the parameter is missing.
     */
    @GetMapping("/get-all-equipement/by-ids")
    public ResponseEntity<?> getAllEquipementTransfertByIds(
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String filter,
            @RequestParam List<String> equipIds) {
        if (structureId == null || structureId.trim().isEmpty()) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
        }

        Pageable pageable = PageRequest.of(page, size);
        // The structure id, the page, the filter and the requested equipment ids all go to a
        // single service call.
        TransfertWeb transfertInformations = transfertWebService.getTransfertInformationsByEquipementIds(structureId,
                pageable, filter, equipIds);
        return ResponseEntity.ok(transfertInformations);
    }

}
