/*
 * Serves REST endpoints that build or read financial statistics for a structure and queue emailed
 * PDF sales reports. The four build endpoints share one order: validateFinancialRequest returns a
 * 400 body or null, then StatsDatasService computes the result, and any exception becomes a 500
 * with its message appended. The read endpoint calls FinancialStatsDataToSaveService directly
 * without that extra check. The PDF upload turns multipart parts into a SendPdfStatsRequest,
 * validates it and hands it to the outbox service, which may be absent at startup. Every error
 * body is a ReponseError carrying the HTTP status.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.dto.FinancialStatsRequest;
import com.pelralio.suite.store.dto.SendPdfStatsRequest;
import com.pelralio.suite.store.models.dto.FinancialStatsDatas;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.FinancialStatsDataToSaveService;
import com.pelralio.suite.store.services.RapportVenteService;
import com.pelralio.suite.store.services.StatsDatasService;
import com.pelralio.suite.store.services.SyncMessageOutboxService;

import jakarta.persistence.EntityNotFoundException;
import jakarta.validation.Valid;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
@RestController
@RequestMapping("/api/stats-datas")
@CrossOrigin(origins = "*")
public class StatsDatasController {
    
    private final StatsDatasService statsDatasService;
    private final FinancialStatsDataToSaveService financialStatsDataToSaveService;
    private final RapportVenteService rapportVenteService;
    private final SyncMessageOutboxService syncMessageOutboxService;

    /**
     * With required=false on the outbox parameter, the controller starts without that bean; the
     * field is then null, and handleSendPdfStats checks for that before use.
     */
    @Autowired
    public StatsDatasController(
            StatsDatasService statsDatasService,
            FinancialStatsDataToSaveService financialStatsDataToSaveService,
            RapportVenteService rapportVenteService,
            @Autowired(required = false) SyncMessageOutboxService syncMessageOutboxService) {
        this.statsDatasService = statsDatasService;
        this.financialStatsDataToSaveService = financialStatsDataToSaveService;
        this.rapportVenteService = rapportVenteService;
        this.syncMessageOutboxService = syncMessageOutboxService;
    }
    
    /**
     * Construit les statistiques financières pour une période donnée
     * 
     * @param request Paramètres de construction des statistiques (dates et structureId obligatoires)
     * @return FinancialStatsDatas avec les statistiques financières complètes
     */
    @PostMapping("/financial")
    public ResponseEntity<?> buildFinancialStats(@Valid @RequestBody FinancialStatsRequest request) {
        // Validation failures return 400 before the service runs; anything thrown afterwards, or
        // by validation itself, is turned into a 500.
        try {
            // Validation supplémentaire
            ResponseEntity<ReponseError> validationError = validateFinancialRequest(request);
            if (validationError != null) {
                return validationError;
            }
            
            FinancialStatsDatas result = statsDatasService.buildFinancialStats(request);
            return ResponseEntity.ok(result);
            
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(
                        HttpStatus.INTERNAL_SERVER_ERROR, 
                        "Erreur lors de la construction des statistiques financières: " + e.getMessage()));
        }
    }

    /**
     * Every part is optional so Spring does not reject a request for a missing parameter; missing
     * values reach validateSendPdfStatsRequest instead, which returns a specific 400 message.
     */
    @PostMapping(value = "/send-pdf-stats", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public ResponseEntity<?> sendPdfStatsMultipart(
            @RequestParam(value = "file", required = false) MultipartFile file,
            @RequestParam(value = "pdf", required = false) MultipartFile pdf,
            @RequestParam(value = "structureId", required = false) String structureId,
            @RequestParam(value = "rapportVenteId", required = false) String rapportVenteId,
            @RequestParam(value = "fileName", required = false) String fileName,
            @RequestParam(value = "startDate", required = false) OffsetDateTime startDate,
            @RequestParam(value = "endDate", required = false) OffsetDateTime endDate) {
        try {
            // Both part names are accepted, and "file" wins when both are sent.
            MultipartFile multipartFile = file != null ? file : pdf;
            // With no part, pdfBytes is null, and an empty upload gives a zero-length array;
            // validation rejects both with "Le PDF du rapport est requis".
            byte[] pdfBytes = multipartFile == null ? null : multipartFile.getBytes();
            String attachmentName = fileName;
            // An explicit fileName wins unless it is null or blank; for example, fileName "  "
            // with an upload named "rapport.pdf" yields "rapport.pdf", and with no upload the
            // blank name is kept.
            if ((attachmentName == null || attachmentName.isBlank()) && multipartFile != null) {
                attachmentName = multipartFile.getOriginalFilename();
            }

            SendPdfStatsRequest request = new SendPdfStatsRequest(
                    structureId,
                    rapportVenteId,
                    pdfBytes,
                    attachmentName,
                    startDate,
                    endDate
            );
            return handleSendPdfStats(request);
        } catch (IOException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, "Impossible de lire le fichier PDF envoye"));
        }
    }

    /**
     * Order matters: input validation runs first, then the outbox presence check, then the
     * enqueue. Exceptions map to IllegalArgumentException → 400, EntityNotFoundException → 404,
     * anything else → 500.
     */
    private ResponseEntity<?> handleSendPdfStats(SendPdfStatsRequest request) {
        try {
            ResponseEntity<ReponseError> validationError = validateSendPdfStatsRequest(request);
            if (validationError != null) {
                return validationError;
            }

            // This check comes after validation, so bad input still gets a 400 when the outbox is
            // absent; the thrown IllegalStateException falls into the generic catch and yields a
            // 500.
            if (syncMessageOutboxService == null) {
                throw new IllegalStateException("Service sync_message_outbox indisponible");
            }

            syncMessageOutboxService.enqueueEmailPdf(request);
            // Success means only that the report was enqueued in the outbox; the response carries
            // no identifier of the queued entry.
            return ResponseEntity.ok(Map.of(
                    "message", "Rapport PDF enregistre dans sync_message_outbox"
            ));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de l'envoi du rapport PDF: " + e.getMessage()));
        }
    }
    
    @PostMapping("/financial/get")
    public ResponseEntity<?> getFinancialStats(@Valid @RequestBody FinancialStatsRequest request) {
        try {
            // Only the @Valid constraints apply here; structure id and date order are not checked
            // by validateFinancialRequest, so a service exception surfaces as a 500.
            FinancialStatsDatas result = financialStatsDataToSaveService.getFinancialStats(request);
            return ResponseEntity.ok(result);
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(
                            HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de l'enregistrement des statistiques financières: " + e.getMessage()));
        }
    }

    @PostMapping("/financial/overview")
    public ResponseEntity<?> buildFinancialOverviewStats(@Valid @RequestBody FinancialStatsRequest request) {
        try {
            ResponseEntity<ReponseError> validationError = validateFinancialRequest(request);
            if (validationError != null) {
                return validationError;
            }

            // Same validate-then-build sequence as /financial, delegating to the overview builder.
            FinancialStatsDatas result = statsDatasService.buildFinancialOverviewStats(request);
            return ResponseEntity.ok(result);

        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(
                            HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la construction des statistiques financières (overview): " + e.getMessage()));
        }
    }

    @PostMapping("/financial/products")
    public ResponseEntity<?> buildFinancialProductsStats(@Valid @RequestBody FinancialStatsRequest request) {
        try {
            ResponseEntity<ReponseError> validationError = validateFinancialRequest(request);
            if (validationError != null) {
                return validationError;
            }

            // Same sequence as /financial, delegating to the products builder.
            FinancialStatsDatas result = statsDatasService.buildFinancialProductsStats(request);
            return ResponseEntity.ok(result);

        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(
                            HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la construction des statistiques financières (products): " + e.getMessage()));
        }
    }

    @PostMapping("/financial/details")
    public ResponseEntity<?> buildFinancialDetailsStats(@Valid @RequestBody FinancialStatsRequest request) {
        try {
            ResponseEntity<ReponseError> validationError = validateFinancialRequest(request);
            if (validationError != null) {
                return validationError;
            }

            // Same sequence as /financial, delegating to the details builder.
            FinancialStatsDatas result = statsDatasService.buildFinancialDetailsStats(request);
            return ResponseEntity.ok(result);

        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(
                            HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la construction des statistiques financières (details): " + e.getMessage()));
        }
    }
    
    /**
     * Valide la requête financière
     */
    private ResponseEntity<ReponseError> validateFinancialRequest(FinancialStatsRequest request) {
        // Trimming makes a whitespace-only id count as missing; request is never null here because
        // the body is required by @RequestBody.
        if (request.getStructureId() == null || request.getStructureId().trim().isEmpty()) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(
                        HttpStatus.BAD_REQUEST, 
                        "L'identifiant de la structure est requis"));
        }
        
        // Both dates are checked for null before the comparison so isAfter never receives null;
        // equal start and end pass, because only a strictly later start is rejected.
        if (request.getStartDate() == null || request.getEndDate() == null) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(
                        HttpStatus.BAD_REQUEST, 
                        "Les dates de début et de fin sont requises"));
        }
        
        // Vérifier que la date de début est antérieure à la date de fin
        if (request.getStartDate().isAfter(request.getEndDate())) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(
                        HttpStatus.BAD_REQUEST, 
                        "La date de début doit être antérieure à la date de fin"));
        }
        
        // Callers treat null as success and return any non-null entity unchanged.
        return null; // Aucune erreur de validation
    }

    /**
     * Unlike the financial check, this one accepts either identifier and treats the dates as
     * optional.
     */
    private ResponseEntity<ReponseError> validateSendPdfStatsRequest(SendPdfStatsRequest request) {
        if (request == null) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, "Les donnees du rapport PDF sont requises"));
        }

        // A blank identifier counts as absent, so a request with only "  " for both ids is
        // rejected.
        boolean hasStructureId = request.getStructureId() != null && !request.getStructureId().trim().isEmpty();
        boolean hasRapportVenteId = request.getRapportVenteId() != null && !request.getRapportVenteId().trim().isEmpty();
        if (!hasStructureId && !hasRapportVenteId) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST,
                            "L'identifiant de la structure ou du rapport de vente est requis"));
        }

        // Rejects a missing array and a zero-length one alike.
        if (request.getPdf() == null || request.getPdf().length == 0) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le PDF du rapport est requis"));
        }

        // Dates are compared only when both are present, so one date alone or none passes; equal
        // dates also pass.
        if (request.getStartDate() != null && request.getEndDate() != null
                && request.getStartDate().isAfter(request.getEndDate())) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST,
                            "La date de debut doit etre anterieure a la date de fin"));
        }

        // Null signals a valid request to handleSendPdfStats.
        return null;
    }
}
