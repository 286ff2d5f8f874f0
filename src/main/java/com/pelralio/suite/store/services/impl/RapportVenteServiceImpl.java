/*
 * Manages sales reports (RapportVente): creating, updating, soft-deleting and querying them, and
 * sending their financial summaries afterwards. When a report is updated with a structure, an
 * opening date, a closing date and an id, the update either enqueues messages in the outbox (when
 * the remote user service is present and enabled) or hands the daily summaries to an executor once
 * the transaction commits. The PDF e-mail path first checks the request and turns it into a
 * private payload, then sends it on the executor, or only after commit when a transaction is
 * active. Background sends log their exceptions instead of throwing them to the caller.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.config.StringListConverter;
import com.pelralio.suite.store.dto.OutboxFinancialEmailPayload;
import com.pelralio.suite.store.dto.SendPdfStatsRequest;
import com.pelralio.suite.store.messaging.core.EmailService;
import com.pelralio.suite.store.messaging.dto.EmailRequest;
import com.pelralio.suite.store.messaging.templates.emails.DailyFinancialSummaryEmailTemplate;
import com.pelralio.suite.store.models.RapportVente;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.repositories.RapportVenteRepository;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.services.RapportVenteService;
import com.pelralio.suite.store.services.RemoteUserService;
import com.pelralio.suite.store.services.StatsDatasService;
import com.pelralio.suite.store.services.SyncMessageOutboxService;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.task.TaskExecutor;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@Service
public class RapportVenteServiceImpl implements RapportVenteService {

    private static final Logger log = LoggerFactory.getLogger(RapportVenteServiceImpl.class);

    @Autowired
    private RapportVenteRepository rapportVenteRepository;

    @Autowired
    private StructureRepository structureRepository;

    @Autowired
    private DailyFinancialSummaryService dailyFinancialSummaryService;

    @Autowired
    private StatsDatasService statsDatasService;

    @Autowired
    private EmailService emailService;

    @Autowired
    private TaskExecutor taskExecutor;

    /**
     * Optional bean: when it is absent or reports itself disabled, updateRapportVente takes the
     * daily-summary branch instead of the outbox branch.
     */
    @Autowired(required = false)
    private RemoteUserService remoteUserService;

    /**
     * Optional bean, needed only on the outbox branch of updateRapportVente, where its absence
     * raises IllegalStateException.
     */
    @Autowired(required = false)
    private SyncMessageOutboxService syncMessageOutboxService;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public RapportVente createRapportVente(RapportVente rapportVente) {
        if (rapportVente == null) {
            throw new IllegalArgumentException("Les informations du rapport de vente sont requises");
        }
        // Whitespace-only ids are rejected as well as null ones, because the value is trimmed
        // before the emptiness check.
        if (rapportVente.getStructureId() == null || rapportVente.getStructureId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        Optional<Structure> structureOpt = structureRepository.findById(rapportVente.getStructureId());
        if (structureOpt.isEmpty()) {
            throw new EntityNotFoundException("Structure introuvable avec l'identifiant: " + rapportVente.getStructureId());
        }
        Structure structure = structureOpt.get();
        // The structure's apiObjetId always overwrites whatever the caller put on the report, so
        // the two stay consistent.
        rapportVente.setApiObjetId(structure.getApiObjetId());
        rapportVente.setCreateAt(OffsetDateTime.now());
        rapportVente.setUpdateAt(OffsetDateTime.now());
        return rapportVenteRepository.save(rapportVente);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public RapportVente updateRapportVente(RapportVente rapportVente) {
        // The id is the only required input; every other field of the argument is optional and is
        // treated as "leave unchanged" when null.
        if (rapportVente == null || rapportVente.getId() == null || rapportVente.getId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du rapport de vente est requis pour la mise à jour");
        }
        Optional<RapportVente> existingOpt = rapportVenteRepository.findById(rapportVente.getId());
        if (existingOpt.isEmpty()) {
            throw new EntityNotFoundException("Rapport de vente introuvable avec l'identifiant: " + rapportVente.getId());
        }
        RapportVente existing = existingOpt.get();
        // Soft-deleted reports are reported as not found, so they cannot be edited after
        // deleteRapportVente has stamped them.
        if (existing.getDeleteAt() != null) {
            throw new EntityNotFoundException("Le rapport de vente a été supprimé");
        }
        // Apply allowed updates (avoid overwriting system fields)
        if (rapportVente.getStructureId() != null) existing.setStructureId(rapportVente.getStructureId());
        // Each field is copied only when non-null, so an update cannot clear a field back to null;
        // id, createAt, updateAt and deleteAt are never copied.
        if (rapportVente.getUserId() != null) existing.setUserId(rapportVente.getUserId());
        if (rapportVente.getFaitPar() != null) existing.setFaitPar(rapportVente.getFaitPar());
        if (rapportVente.getFileUrl() != null) existing.setFileUrl(rapportVente.getFileUrl());
        if (rapportVente.getMontantCaisse() != null) existing.setMontantCaisse(rapportVente.getMontantCaisse());
        if (rapportVente.getMontantReelCaisse() != null) existing.setMontantReelCaisse(rapportVente.getMontantReelCaisse());
        if (rapportVente.getMontantFondDeCaisse() != null) existing.setMontantFondDeCaisse(rapportVente.getMontantFondDeCaisse());
        if (rapportVente.getDateOuvertureCaisse() != null) existing.setDateOuvertureCaisse(rapportVente.getDateOuvertureCaisse());
        if (rapportVente.getDateFermetureCaisse() != null) existing.setDateFermetureCaisse(rapportVente.getDateFermetureCaisse());
        if (rapportVente.getSelectedDepartementIds() != null) existing.setSelectedDepartementIds(rapportVente.getSelectedDepartementIds());
        if (rapportVente.getSelectedCategoryIds() != null) existing.setSelectedCategoryIds(rapportVente.getSelectedCategoryIds());
        if (rapportVente.getSelectedUserIds() != null) existing.setSelectedUserIds(rapportVente.getSelectedUserIds());
        if (rapportVente.getSelectedClientIds() != null) existing.setSelectedClientIds(rapportVente.getSelectedClientIds());
        // Optionally update apiObjetId based on structure
        Optional<Structure> structureOpt = structureRepository.findById(existing.getStructureId());
        // The structure may have changed above, so apiObjetId is read again; if the structure no
        // longer exists the previous value is kept.
        structureOpt.ifPresent(structure -> existing.setApiObjetId(structure.getApiObjetId()));
        // Persist changes
        RapportVente savedRapportVente = rapportVenteRepository.save(existing);
        // Branch choice: with remote users enabled, only a report with structure, opening date,
        // closing date and non-blank id gets outbox messages; otherwise the daily summaries are
        // scheduled with whatever values were saved, nulls included.
        if (remoteUserService != null && remoteUserService.isEnabled()) {
            if (savedRapportVente.getStructureId() != null
                    && savedRapportVente.getDateOuvertureCaisse() != null
                    && savedRapportVente.getDateFermetureCaisse() != null
                    && savedRapportVente.getId() != null
                    && !savedRapportVente.getId().isBlank()) {
                // These enqueue calls run immediately inside this transactional method, not after
                // commit, so an exception from them leaves updateRapportVente and, under
                // rollbackFor = Exception.class, rolls back the save above.
                enqueueWhatsAppOutboxAfterCommit(
                        savedRapportVente.getStructureId(),
                        savedRapportVente.getId(),
                        savedRapportVente.getDateOuvertureCaisse(),
                        savedRapportVente.getDateFermetureCaisse());
            }
        } else {
            scheduleDailySummariesAfterCommit(
                    savedRapportVente.getStructureId(),
                    savedRapportVente.getDateOuvertureCaisse(),
                    savedRapportVente.getDateFermetureCaisse());
        }
        return savedRapportVente;
    }

    @Override
    public void scheduleFinancialSummaryEmailAfterCommit(SendPdfStatsRequest request) {
        // The payload is built and checked first, so a missing PDF, report, structure or recipient
        // list throws to the caller at once, before anything is scheduled.
        FinancialSummaryEmailPayload payload = buildFinancialSummaryEmailPayload(request);

        // Without an active transaction synchronization there is no commit to wait for, so the
        // send is started on the executor right away.
        if (!TransactionSynchronizationManager.isSynchronizationActive()) {
            sendFinancialSummaryEmailAsync(payload);
            return;
        }

        // The afterCommit callback runs only if the surrounding transaction commits; on rollback
        // no e-mail is sent.
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
            @Override
            public void afterCommit() {
                sendFinancialSummaryEmailAsync(payload);
            }
        });
    }

    /**
     * Builds the same subject, HTML body, attachment name and recipient list as the direct e-mail
     * path, but returns them for storage instead of sending anything.
     */
    @Override
    public OutboxFinancialEmailPayload prepareOutboxFinancialEmailPayload(SendPdfStatsRequest request) {
        FinancialSummaryEmailPayload p = buildFinancialSummaryEmailPayload(request);
        String htmlBody = DailyFinancialSummaryEmailTemplate.builder()
                .startDate(p.getStartDate())
                .endDate(p.getEndDate())
                .structureName(p.getStructure().getName())
                .build()
                .buildBody();
        return OutboxFinancialEmailPayload.builder()
                .structureId(p.getStructure().getId())
                .rapportVenteId(request.getRapportVenteId())
                .recipients(p.getRecipients())
                .subject("Resume financier")
                .htmlBody(htmlBody)
                .attachmentName(p.getAttachmentName())
                .pdf(request.getPdf())
                .startDate(p.getStartDate())
                .endDate(p.getEndDate())
                .build();
    }

    /**
     * Requires the outbox service; a summary entry for the opening to closing period is enqueued
     * first, then a peremption entry for the same structure and report.
     */
    private void enqueueWhatsAppOutboxAfterCommit(
            String structureId,
            String rapportVenteId,
            OffsetDateTime ouverture,
            OffsetDateTime fermeture) {
        if (syncMessageOutboxService == null) {
            throw new IllegalStateException("Service sync_message_outbox indisponible");
        }
        syncMessageOutboxService.enqueueWhatsAppSummary(structureId, rapportVenteId, ouverture, fermeture);
        syncMessageOutboxService.enqueueWhatsAppPeremption(structureId, rapportVenteId);
    }

    /**
     * Delegue l'envoi des syntheses apres validation transactionnelle de la cloture.
     */
    private void scheduleDailySummariesAfterCommit(
            String structureId,
            OffsetDateTime heureOuvertureCaisse,
            OffsetDateTime heureFermetureCaisse) {

        // Same pattern as the PDF e-mail: send at once when there is no transaction, otherwise
        // wait for a successful commit.
        if (!TransactionSynchronizationManager.isSynchronizationActive()) {
            sendDailySummariesAsync(structureId, heureOuvertureCaisse, heureFermetureCaisse);
            return;
        }

        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
            @Override
            public void afterCommit() {
                sendDailySummariesAsync(structureId, heureOuvertureCaisse, heureFermetureCaisse);
            }
        });
    }

    /**
     * Lance l'envoi des syntheses dans un executeur dedie,
     * pour ne pas retarder le flux principal de cloture caisse.
     */
    private void sendDailySummariesAsync(
            String structureId,
            OffsetDateTime heureOuvertureCaisse,
            OffsetDateTime heureFermetureCaisse) {

        // The work runs on the injected TaskExecutor, so the caller returns before the summaries
        // are sent.
        taskExecutor.execute(() -> {
            try {
                // Any exception from the summary service is caught and logged, so failures never
                // reach the closing flow that scheduled them.
                dailyFinancialSummaryService.sendDailySummariesForSingleStructures(
                        structureId,
                        heureOuvertureCaisse,
                        heureFermetureCaisse
                );
            } catch (Exception e) {
                log.error("Erreur lors de l'envoi asynchrone des syntheses financieres quotidiennes", e);
            }
        });
    }

    private void sendFinancialSummaryEmailAsync(FinancialSummaryEmailPayload payload) {
        // The payload is already validated, so only sending can fail here; the structure id is
        // logged to identify which send failed.
        taskExecutor.execute(() -> {
            try {
                sendFinancialSummaryEmail(payload);
            } catch (Exception e) {
                log.error("Erreur lors de l'envoi asynchrone du rapport financier par email structure={}",
                        payload.getStructure().getId(), e);
            }
        });
    }

    private void sendFinancialSummaryEmail(FinancialSummaryEmailPayload payload) {
        String subject = "Resume financier";
        String body = DailyFinancialSummaryEmailTemplate.builder()
                .startDate(payload.getStartDate())
                .endDate(payload.getEndDate())
                .structureName(payload.getStructure().getName())
                .build()
                .buildBody();

        // One e-mail is sent per recipient, each carrying the same body and the same PDF bytes; if
        // one send throws, the loop stops and later recipients get nothing, the exception being
        // logged by the async wrapper.
        for (String recipient : payload.getRecipients()) {
            EmailRequest emailRequest = EmailRequest.builder()
                    .to(recipient)
                    .isHtml(true)
                    .subject(subject)
                    .body(body)
                    .attachment(payload.getPdf())
                    .attachmentName(payload.getAttachmentName())
                    .attachmentContentType("application/pdf")
                    .build();
            emailService.sendEmail(emailRequest);
        }
    }

    /**
     * Checks the request and fills in defaults; the returned payload always has a structure, a
     * non-empty PDF, a non-empty recipient list, both dates and a non-blank attachment name.
     */
    private FinancialSummaryEmailPayload buildFinancialSummaryEmailPayload(SendPdfStatsRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("Les donnees du rapport PDF sont requises");
        }
        if (request.getPdf() == null || request.getPdf().length == 0) {
            throw new IllegalArgumentException("Le PDF du rapport est requis");
        }

        RapportVente rapport = null;
        // A non-blank report id must match an existing report, even a soft-deleted one since plain
        // findById is used; its structure then takes precedence over the request's structureId.
        if (request.getRapportVenteId() != null && !request.getRapportVenteId().isBlank()) {
            rapport = rapportVenteRepository.findById(request.getRapportVenteId())
                    .orElseThrow(() -> new EntityNotFoundException(
                            "Rapport de vente introuvable avec l'identifiant: " + request.getRapportVenteId()));
        }

        String structureId = rapport != null ? rapport.getStructureId() : request.getStructureId();
        if (structureId == null || structureId.isBlank()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        Structure structure = structureRepository.findById(structureId)
                .orElseThrow(() -> new EntityNotFoundException("Structure introuvable avec l'identifiant: " + structureId));

        List<String> recipients = resolveReportEmails(structure);
        if (recipients.isEmpty()) {
            throw new EntityNotFoundException("Aucun email de rapport configuré pour la structure");
        }

        // Date precedence: request value first, then the report's closing (or opening) date, then
        // a fallback; the end date is resolved first because the start fallback depends on it.
        OffsetDateTime endDate = request.getEndDate();
        if (endDate == null && rapport != null) {
            endDate = rapport.getDateFermetureCaisse();
        }
        if (endDate == null) {
            endDate = OffsetDateTime.now();
        }

        OffsetDateTime startDate = request.getStartDate();
        if (startDate == null && rapport != null) {
            startDate = rapport.getDateOuvertureCaisse();
        }
        if (startDate == null) {
            // With neither request nor report dates, the window becomes the 24 hours ending now:
            // end is now, start is now minus one day.
            startDate = endDate.minusDays(1);
        }

        String attachmentName = request.getFileName();
        if (attachmentName == null || attachmentName.isBlank()) {
            // Default name follows "resume-financier-yyyyMMdd-HHmm.pdf" built from the resolved
            // start date, so a shift opened at 08:30 yields a name ending in "-0830.pdf".
            attachmentName = "resume-financier-" + startDate.format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmm")) + ".pdf";
        }

        return new FinancialSummaryEmailPayload(
                structure,
                request.getPdf(),
                attachmentName,
                startDate,
                endDate,
                recipients);
    }

    /**
     * Returns the structure's report addresses trimmed, without blanks and without duplicates, in
     * first-seen order; for entries " a ", "a" and "" the result is just "a".
     */
    private List<String> resolveReportEmails(Structure structure) {
        // LinkedHashSet removes exact duplicates after trimming while keeping insertion order;
        // comparison is case-sensitive.
        Set<String> emails = new LinkedHashSet<>();
        StringListConverter converter = new StringListConverter();
        for (String email : converter.convertToEntityAttribute(structure.getEmailsRapport())) {
            if (email != null && !email.isBlank()) {
                emails.add(email.trim());
            }
        }
        return new ArrayList<>(emails);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteRapportVente(String id, Boolean localNetwork) {
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du rapport de vente est requis pour la suppression");
        }
        Optional<RapportVente> existingOpt = rapportVenteRepository.findById(id);
        if (existingOpt.isEmpty()) {
            throw new EntityNotFoundException("Rapport de vente introuvable avec l'identifiant: " + id);
        }
        RapportVente existing = existingOpt.get();
        // The timestamp is set without checking deleteAt first, so deleting an already deleted
        // report replaces its deletion time.
        existing.setDeleteAt(OffsetDateTime.now());
        rapportVenteRepository.save(existing);
    }

    @Override
    public Optional<RapportVente> findRapportVenteById(String id) {
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du rapport de vente est requis");
        }
        // Uses the query that also requires deleteAt to be null, so a soft-deleted report comes
        // back as an empty Optional rather than an exception.
        return rapportVenteRepository.findByIdAndDeleteAtIsNull(id);
    }

    @Override
    public Page<RapportVente> findAllRapportVentes(String structureId, String filter, OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable) {
        // Only the structure id is checked; filter and both dates are passed to the repository as
        // given, nulls included.
        if (structureId == null || structureId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        return rapportVenteRepository.findAllRapportVentes(structureId, filter, startDate, endDate, pageable);
    }

    @Override
    public Page<RapportVente> findAllRapportVentesByCreateDateBetween(OffsetDateTime startDate, OffsetDateTime endDate, String structureId, Pageable pageable) {
        if (structureId == null || structureId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        // Unlike findAllRapportVentes, both bounds are mandatory here.
        if (startDate == null || endDate == null) {
            throw new IllegalArgumentException("Les dates de début et de fin sont requises");
        }
        return rapportVenteRepository.findAllRapportVentesByCreateDateBetween(startDate, endDate, structureId, pageable);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Optional<RapportVente> findRapportVenteOuvertByUserId(String userId, String structureId) {
        if (userId == null || userId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'utilisateur est requis");
        }
        if (structureId == null || structureId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        List<RapportVente> ouverts = rapportVenteRepository.findRapportsVenteOuvertsByUserId(userId, structureId);
        if (ouverts.isEmpty()) {
            return Optional.empty();
        }
        // Si plusieurs rapports ouverts existent, fermer tous les rapports additionnels pour ne garder qu'un rapport ouvert
        if (ouverts.size() > 1) {
            // A single timestamp is taken before the loop so all reports closed in this call share
            // the same closing time.
            OffsetDateTime now = OffsetDateTime.now();
            for (int i = 1; i < ouverts.size(); i++) {
                RapportVente nouveau = ouverts.get(i);
                nouveau.setDateFermetureCaisse(now);
                rapportVenteRepository.save(nouveau);
            }
        }
        return Optional.of(ouverts.get(0));
    }

    /**
     * Immutable holder passed from buildFinancialSummaryEmailPayload to the send methods; it is
     * built only after validation, so its fields are never null and recipients is never empty.
     */
    private static class FinancialSummaryEmailPayload {
        private final Structure structure;
        private final byte[] pdf;
        private final String attachmentName;
        private final OffsetDateTime startDate;
        private final OffsetDateTime endDate;
        private final List<String> recipients;

        private FinancialSummaryEmailPayload(
                Structure structure,
                byte[] pdf,
                String attachmentName,
                OffsetDateTime startDate,
                OffsetDateTime endDate,
                List<String> recipients) {
            this.structure = structure;
            // The PDF array is stored as received, not copied, so the payload and the request
            // share the same bytes.
            this.pdf = pdf;
            this.attachmentName = attachmentName;
            this.startDate = startDate;
            this.endDate = endDate;
            this.recipients = recipients;
        }

        private Structure getStructure() {
            return structure;
        }

        private byte[] getPdf() {
            return pdf;
        }

        private String getAttachmentName() {
            return attachmentName;
        }

        private OffsetDateTime getStartDate() {
            return startDate;
        }

        private OffsetDateTime getEndDate() {
            return endDate;
        }

        private List<String> getRecipients() {
            return recipients;
        }
    }
}
