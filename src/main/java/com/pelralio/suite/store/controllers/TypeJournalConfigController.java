/*
 * Exposes REST endpoints under /api/compta/journaux for the accounting journal configurations of a
 * structure. Each handler forwards its structureId and arguments to TypeJournalConfigService and
 * wraps the result in a 200 response. Every handler except the categories listing runs inside a
 * try that turns an IllegalArgumentException into a 400 whose body is an ErrorResponseDto carrying
 * the exception message; any other exception leaves the controller unhandled. Paged listing goes
 * through buildPageable, while the categories and single-category endpoints read the
 * ComptaTypeJournal enum to give value and label pairs.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.dto.compta.ErrorResponseDto;
import com.pelralio.suite.store.dto.compta.JournalCategorieResponseDto;
import com.pelralio.suite.store.dto.compta.JournalTypeUiItemDto;
import com.pelralio.suite.store.dto.compta.MessageResponseDto;
import com.pelralio.suite.store.models.compta.ComptaTypeJournal;
import com.pelralio.suite.store.models.compta.TypeJournalConfig;
import com.pelralio.suite.store.services.compta.TypeJournalConfigService;

import java.util.Arrays;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.ResponseEntity;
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
 * CRUD Journaux Comptables
 */
@Slf4j
@RestController
@RequestMapping("/api/compta/journaux")
@RequiredArgsConstructor
public class TypeJournalConfigController {

    /**
     * Sole collaborator, set through the constructor generated by RequiredArgsConstructor; every
     * data operation in this controller goes through it, keyed by structureId.
     */
    private final TypeJournalConfigService journalService;

    // ═════════════ Helper pagination ════════════════════════════════════════════════════════════════
    private Pageable buildPageable(int page, int size, String sortBy, boolean asc) {
        // The sort property comes straight from the caller (default nom) and the boolean only
        // picks the direction, so asc=false with sortBy=code sorts by code descending.
        Sort sort = asc ? Sort.by(sortBy).ascending() : Sort.by(sortBy).descending();
        // Page size is capped at 200, so size=500 yields pages of 200 while size=20 is kept. There
        // is no lower bound here: PageRequest.of rejects a negative page or a size below one with
        // IllegalArgumentException, which the caller's catch reports as a 400.
        return PageRequest.of(page, Math.min(size, 200), sort);
    }

    // ═════════════ CRUD persistant ════════════════════════════════════════
    @GetMapping
    public ResponseEntity<?> getAll(
            @RequestParam String structureId,
            @RequestParam(required = false) String filter,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(defaultValue = "nom") String sortBy,
            @RequestParam(defaultValue = "true") boolean isAscending) {

        try {
            // Built inside the try so that invalid paging values are answered as a 400 instead of
            // escaping the handler.
            Pageable pageable = buildPageable(page, size, sortBy, isAscending);
            Page<TypeJournalConfig> result = journalService.getAll(structureId, filter, pageable);
            return ResponseEntity.ok(result);
        } catch (IllegalArgumentException e) {
            // Error shape shared by every handler here: the exception message becomes the error
            // field of an ErrorResponseDto sent with status 400.
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder()
                    .error(e.getMessage())
                    .build());
        }
    }

    @GetMapping("/list")
    public ResponseEntity<?> getAllList(@RequestParam String structureId) {
        try {
            // Unpaged variant of getAll: no filter or sort is sent, so the order and content of
            // the list are whatever the service returns.
            return ResponseEntity.ok(journalService.getAllList(structureId));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder()
                    .error(e.getMessage())
                    .build());
        }
    }

    @GetMapping("/{id}")
    public ResponseEntity<?> getById(@PathVariable String id, @RequestParam String structureId) {
        try {
            // The service takes structureId first and the path id second, the same argument order
            // used by update, delete and getCategorieById.
            return ResponseEntity.ok(journalService.getById(structureId, id));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder()
                    .error(e.getMessage())
                    .build());
        }
    }

    @PostMapping("/init")
    public ResponseEntity<?> initJournauxDefaut(@RequestParam String structureId) {
        try {
            // Nothing from the service reaches the client; success is reported with a fixed
            // confirmation message, so the created journals are not in the response.
            journalService.initJournauxDefaut(structureId);
            return ResponseEntity.ok(MessageResponseDto.builder()
                    .message("Journaux par défaut initialisés")
                    .build());
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder()
                    .error(e.getMessage())
                    .build());
        }
    }
    
    @PostMapping("/creer")
    public ResponseEntity<?> create(@RequestParam String structureId, @RequestBody TypeJournalConfig journal) {
        try {
            // The request body is bound directly to the entity type and handed to the service with
            // the structure; the value the service returns is sent back as the body.
            return ResponseEntity.ok(journalService.create(structureId, journal));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder()
                    .error(e.getMessage())
                    .build());
        }
    }

    @PutMapping("/{id}")
    public ResponseEntity<?> update(
            @PathVariable String id,
            @RequestParam String structureId,
            @RequestBody TypeJournalConfig data) {
        try {
            // The id comes from the path and the new values from the body; both go to the service
            // together with the structure.
            return ResponseEntity.ok(journalService.update(structureId, id, data));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder()
                    .error(e.getMessage())
                    .build());
        }
    }

    @DeleteMapping("/{id}")
    public ResponseEntity<?> delete(@PathVariable String id, @RequestParam String structureId) {
        try {
            // As with init, a successful delete answers with a fixed message instead of the
            // removed journal.
            journalService.delete(structureId, id);
            return ResponseEntity.ok(MessageResponseDto.builder()
                    .message("Journal supprimé avec succès")
                    .build());
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder()
                    .error(e.getMessage())
                    .build());
        }
    }

    // ═════════════ Bonus : filtrage rapide ══════════════════════════════
    @GetMapping("/actifs")
    public ResponseEntity<?> findActifs(@RequestParam String structureId) {
        try {
            // Listing that takes only the structure; the active criterion itself is applied by the
            // service.
            return ResponseEntity.ok(journalService.findActifs(structureId));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder()
                    .error(e.getMessage())
                    .build());
        }
    }

    @GetMapping("/by-categorie")
    public ResponseEntity<?> findByCategorie(
            @RequestParam String structureId, 
            @RequestParam String categorie) {
        try {
            // The raw categorie text is converted with ComptaTypeJournal.fromApiValue inside the
            // try, so an IllegalArgumentException thrown by that conversion is reported as a 400
            // just like one from the service.
            return ResponseEntity.ok(journalService.findByCategorie(structureId, ComptaTypeJournal.fromApiValue(categorie)));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder()
                    .error(e.getMessage())
                    .build());
        }
    }

    // ═════════════ Catégories disponibles (select UI) ════════════════════════════
    @GetMapping("/categories")
    public ResponseEntity<?> getCategories() {
        // Needs no structure and calls no service: one UI item per enum constant, in declaration
        // order, pairing the api value accepted by by-categorie with its display label.
        List<JournalTypeUiItemDto> categories = Arrays.stream(ComptaTypeJournal.values())
                .map(cat -> JournalTypeUiItemDto.builder()
                        .value(cat.getApiValue())
                        .label(cat.getLabel())
                        .build())
                .toList();
        
        return ResponseEntity.ok(categories);
    }

    // ═════════════ Récupérer la catégorie d'un journal ═════════════════════
    @GetMapping("/{id}/categorie")
    public ResponseEntity<?> getCategorieById(@PathVariable String id, @RequestParam String structureId) {
        try {
            ComptaTypeJournal cat = journalService.getCategorieById(structureId, id);
            // A journal whose category is null still gets a 200: journalId echoes the path id
            // while categorie and label are both null, so clients must handle that case rather
            // than expect an error.
            return ResponseEntity.ok(JournalCategorieResponseDto.builder()
                    .journalId(id)
                    .categorie(cat != null ? cat.getApiValue() : null)
                    .label(cat != null ? cat.getLabel() : null)
                    .build());
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder()
                    .error(e.getMessage())
                    .build());
        }
    }
}
