/*
 * The enqueue methods write one row per call, with a JSON payload produced by objectMapper.
 * processPendingMessages, called repeatedly, first marks old pending rows VIEUX in a transaction
 * of its own. It then takes one page of recent pending rows, marks each one PROCESSING, sends it
 * by email or WhatsApp according to its message type, and stores the final status. Email payloads
 * are fully prepared by RapportVenteService at enqueue time, while WhatsApp texts are built at
 * send time from the structure's current data.
 */
package com.pelralio.suite.store.services.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.dto.FinancialStatsRequest;
import com.pelralio.suite.store.dto.OutboxFinancialEmailPayload;
import com.pelralio.suite.store.dto.SendPdfStatsRequest;
import com.pelralio.suite.store.messaging.core.EmailService;
import com.pelralio.suite.store.messaging.core.WhatsAppService;
import com.pelralio.suite.store.messaging.dto.EmailRequest;
import com.pelralio.suite.store.messaging.dto.MessagingResponse;
import com.pelralio.suite.store.messaging.templates.whatsapp.DailyFinancialSummaryWhatsAppTemplate;
import com.pelralio.suite.store.messaging.templates.whatsapp.WhatsAppTemplateRequest;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.SyncMessageOutbox;
import com.pelralio.suite.store.models.dto.FinancialStatsDatas;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.repositories.SyncMessageOutboxRepository;
import com.pelralio.suite.store.services.RapportVenteService;
import com.pelralio.suite.store.services.StatsDatasService;
import com.pelralio.suite.store.services.SyncMessageOutboxService;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Outbox of the messages that leave the machine: rows are written PENDING in the caller's
 * transaction and sent later by processPendingMessages (PROCESSING while sending, then SENT;
 * ECHEC when they can never be sent; VIEUX when still pending after MAX_AGE_DAYS).
 */
@Slf4j
@Service
public class SyncMessageOutboxServiceImpl implements SyncMessageOutboxService {

    /**
     * The message type selects the sender in send; an unknown stored type fails for good as ECHEC.
     */
    public static final String TYPE_EMAIL_PDF = "EMAIL_PDF";
    public static final String TYPE_WHATSAPP_SUMMARY = "WHATSAPP_SUMMARY";
    public static final String TYPE_WHATSAPP_PEREMPTION = "WHATSAPP_PEREMPTION";

    /**
     * Status values stored on each row; only PENDING rows are picked up for sending.
     */
    public static final String STATUS_PENDING = "PENDING";
    public static final String STATUS_PROCESSING = "PROCESSING";
    public static final String STATUS_SENT = "SENT";
    public static final String STATUS_ECHEC = "ECHEC";
    public static final String STATUS_VIEUX = "VIEUX";

    /**
     * The batch query uses the same age limit, taking only rows created at or after now minus
     * MAX_AGE_DAYS.
     */
    private static final int MAX_AGE_DAYS = 7;
    /**
     * At most BATCH_SIZE messages are sent per call.
     */
    private static final int BATCH_SIZE = 50;

    private final SyncMessageOutboxRepository outboxRepository;
    // Provider: RapportVenteServiceImpl itself uses this service.
    private final ObjectProvider<RapportVenteService> rapportVenteService;
    private final DailyFinancialSummaryService dailyFinancialSummaryService;
    private final StatsDatasService statsDatasService;
    private final StructureRepository structureRepository;
    private final EmailService emailService;
    private final WhatsAppService whatsAppService;
    private final ObjectMapper objectMapper;
    private final TransactionTemplate transactionTemplate;
    // Page of pending messages taken by the next run; back to 0 once the end is reached.
    private int nextPage;

    public SyncMessageOutboxServiceImpl(SyncMessageOutboxRepository outboxRepository,
                                        ObjectProvider<RapportVenteService> rapportVenteService,
                                        DailyFinancialSummaryService dailyFinancialSummaryService,
                                        StatsDatasService statsDatasService,
                                        StructureRepository structureRepository,
                                        EmailService emailService,
                                        WhatsAppService whatsAppService,
                                        ObjectMapper objectMapper,
                                        PlatformTransactionManager transactionManager) {
        this.outboxRepository = outboxRepository;
        this.rapportVenteService = rapportVenteService;
        this.dailyFinancialSummaryService = dailyFinancialSummaryService;
        this.statsDatasService = statsDatasService;
        this.structureRepository = structureRepository;
        this.emailService = emailService;
        this.whatsAppService = whatsAppService;
        this.objectMapper = objectMapper;
        // A programmatic template is used so that the VIEUX update commits in its own transaction,
        // since processPendingMessages carries no @Transactional.
        this.transactionTemplate = new TransactionTemplate(transactionManager);
    }

    /** Report window of a WhatsApp message; dates are null for the expiry alert. */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class WhatsAppOutboxPayload {
        private String structureId;
        private String rapportVenteId;
        private OffsetDateTime startDate;
        private OffsetDateTime endDate;
    }

    @Override
    public void enqueueEmailPdf(SendPdfStatsRequest request) {
        // Validates the request, finds the structure and its report addresses, builds the body.
        OutboxFinancialEmailPayload payload = rapportVenteService.getObject().prepareOutboxFinancialEmailPayload(request);
        // Stored with its rapportVenteId but without the duplicate check the WhatsApp types use,
        // so each call queues a new email.
        save(payload.getStructureId(), payload.getRapportVenteId(), TYPE_EMAIL_PDF, payload);
        log.info("Rapport PDF mis en file structure={} destinataires={}", payload.getStructureId(), payload.getRecipients().size());
    }

    @Override
    public void enqueueWhatsAppSummary(String structureId, String rapportVenteId, OffsetDateTime debut, OffsetDateTime fin) {
        // A report that already has a pending, processing or sent summary is skipped; an ECHEC or
        // VIEUX row does not block a new one.
        if (alreadyQueued(rapportVenteId, TYPE_WHATSAPP_SUMMARY)) {
            return;
        }
        save(structureId, rapportVenteId, TYPE_WHATSAPP_SUMMARY, new WhatsAppOutboxPayload(structureId, rapportVenteId, debut, fin));
    }

    @Override
    public void enqueueWhatsAppPeremption(String structureId, String rapportVenteId) {
        if (alreadyQueued(rapportVenteId, TYPE_WHATSAPP_PEREMPTION)) {
            return;
        }
        // The expiry alert carries no dates, because its stats window is computed at send time.
        save(structureId, rapportVenteId, TYPE_WHATSAPP_PEREMPTION, new WhatsAppOutboxPayload(structureId, rapportVenteId, null, null));
    }

    /**
     * Sends the pending messages, oldest first, by batches. A message whose channel fails stays
     * PENDING for the next run; one that can never be sent becomes ECHEC.
     */
    @Override
    public synchronized void processPendingMessages() {
        // One cutoff serves both the VIEUX marking and the batch query.
        OffsetDateTime cutoff = OffsetDateTime.now().minusDays(MAX_AGE_DAYS);
        // execute can return null, hence the null check before logging.
        Integer stale = transactionTemplate.execute(s -> outboxRepository.markStalePendingAsVieux(STATUS_VIEUX, STATUS_PENDING, cutoff));
        if (stale != null && stale > 0) {
            log.info("Outbox: {} message(s) en attente depuis plus de {} jours marques {}", stale, MAX_AGE_DAYS, STATUS_VIEUX);
        }
        // Oldest first; the page number is kept between calls in nextPage.
        List<SyncMessageOutbox> batch = outboxRepository.findByStatusAndCreatedAtGreaterThanEqualOrderByCreatedAtAsc(
                STATUS_PENDING, cutoff, PageRequest.of(nextPage, BATCH_SIZE));
        // A short page means the end was reached, so the next call restarts at page 0. For
        // example, 50 rows on page 0 make the next call read page 1, while 12 rows send it back to
        // page 0.
        nextPage = batch.size() < BATCH_SIZE ? 0 : nextPage + 1;
        for (SyncMessageOutbox message : batch) {
            // PROCESSING is saved before sending, so the row, and therefore alreadyQueued, show
            // that the send is under way. The returned entity replaces the local one for the final
            // save.
            message.setStatus(STATUS_PROCESSING);
            message = outboxRepository.save(message);
            String status;
            try {
                status = send(message);
            } catch (IllegalArgumentException | IllegalStateException | jakarta.persistence.EntityNotFoundException e) {
                log.error("Outbox: message {} ({}) impossible a envoyer: {}", message.getId(), message.getMessageType(), e.getMessage());
                status = STATUS_ECHEC;
            } catch (Exception e) {
                log.warn("Outbox: envoi du message {} ({}) echoue, nouvel essai plus tard: {}", message.getId(), message.getMessageType(), e.getMessage());
                status = STATUS_PENDING;
            }
            // The final save also stores any payload that sendEmailPdf rewrote to hold only the
            // failed recipients.
            message.setStatus(status);
            outboxRepository.save(message);
        }
    }

    private String send(SyncMessageOutbox message) throws Exception {
        // String.valueOf turns a null type into "null", which reaches the default branch instead
        // of throwing a NullPointerException in the switch.
        return switch (String.valueOf(message.getMessageType())) {
            case TYPE_EMAIL_PDF -> sendEmailPdf(message);
            case TYPE_WHATSAPP_SUMMARY -> sendWhatsAppSummary(message);
            case TYPE_WHATSAPP_PEREMPTION -> sendWhatsAppPeremption(message);
            default -> throw new IllegalArgumentException("Type de message inconnu: " + message.getMessageType());
        };
    }

    private String sendEmailPdf(SyncMessageOutbox message) throws Exception {
        // Each recipient gets a separate email with the same subject, HTML body and PDF
        // attachment.
        OutboxFinancialEmailPayload payload = objectMapper.readValue(message.getPayload(), OutboxFinancialEmailPayload.class);
        if (payload.getRecipients() == null || payload.getRecipients().isEmpty()) {
            throw new IllegalArgumentException("Aucun destinataire");
        }
        List<String> remaining = new ArrayList<>();
        for (String recipient : payload.getRecipients()) {
            MessagingResponse response = emailService.sendEmail(EmailRequest.builder()
                    .to(recipient)
                    .isHtml(true)
                    .subject(payload.getSubject())
                    .body(payload.getHtmlBody())
                    .attachment(payload.getPdf())
                    .attachmentName(payload.getAttachmentName())
                    .attachmentContentType("application/pdf")
                    .build());
            // A null response counts as a failure for that recipient.
            if (response == null || !response.isSuccess()) {
                remaining.add(recipient);
            }
        }
        if (remaining.isEmpty()) {
            return STATUS_SENT;
        }
        // Only the recipients not reached are tried again.
        payload.setRecipients(remaining);
        // With two of three recipients reached, the payload is rewritten to hold only the third,
        // and the message stays PENDING.
        message.setPayload(objectMapper.writeValueAsString(payload));
        return STATUS_PENDING;
    }

    private String sendWhatsAppSummary(SyncMessageOutbox message) throws Exception {
        WhatsAppOutboxPayload payload = objectMapper.readValue(message.getPayload(), WhatsAppOutboxPayload.class);
        Optional<WhatsAppTemplateRequest> request = dailyFinancialSummaryService.buildWhatsAppClosureRequest(
                payload.getStructureId(), payload.getStartDate(), payload.getEndDate());
        // An empty request means no structure or no WhatsApp number, which is treated as a
        // permanent failure.
        if (request.isEmpty()) {
            throw new IllegalStateException("Structure introuvable ou sans numero WhatsApp");
        }
        return sendWhatsApp(request.get());
    }

    private String sendWhatsAppPeremption(SyncMessageOutbox message) throws Exception {
        WhatsAppOutboxPayload payload = objectMapper.readValue(message.getPayload(), WhatsAppOutboxPayload.class);
        // String.valueOf turns a null structureId into the text "null", so the lookup fails with
        // the error below.
        Structure structure = structureRepository.findById(String.valueOf(payload.getStructureId()))
                .orElseThrow(() -> new IllegalStateException("Structure introuvable: " + payload.getStructureId()));
        String to = dailyFinancialSummaryService.resolveManagerPhone(structure);
        // resolveManagerPhone must return a non-null value for this check; a blank number is a
        // permanent failure.
        if (to.isBlank()) {
            throw new IllegalStateException("Aucun numero WhatsApp pour la structure " + structure.getId());
        }

        OffsetDateTime now = OffsetDateTime.now();
        // Only expiry stats are requested, over the 24 hours before now; a null apiObjetId is sent
        // as an empty string.
        FinancialStatsRequest request = new FinancialStatsRequest();
        request.setStructureId(structure.getId());
        request.setApiObjetId(structure.getApiObjetId() == null ? "" : structure.getApiObjetId());
        request.setStartDate(now.minusDays(1));
        request.setEndDate(now);
        request.setComputeStockStats(false);
        request.setComputeDepenseStats(false);
        request.setComputeProductStats(false);
        request.setComputeSparklineStats(false);
        request.setComputeChangesStats(false);
        request.setComputePeremptionStats(true);
        FinancialStatsDatas stats = statsDatasService.buildFinancialStats(request);

        // Null counts read as 0. The closing advice is added only when some units are expired or
        // close to expiry.
        double perime = value(stats.getDejaPerime());
        double enCours = value(stats.getEncourDePermemtion());
        String name = structure.getName() == null || structure.getName().isBlank() ? "la structure" : structure.getName();
        // Counts are printed rounded to whole units with %.0f. The time is converted by
        // formatLocalOffsetDateTime and shown as dd/MM/yyyy HH:mm.
        String text = "Pour " + name + ", etat des peremptions au "
                + DailyFinancialSummaryService.formatLocalOffsetDateTime(now).format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")) + " : "
                + String.format("%.0f", perime) + " unite(s) deja perimee(s), "
                + String.format("%.0f", enCours) + " unite(s) proche(s) de la peremption et "
                + String.format("%.0f", value(stats.getEncorBien())) + " unite(s) encore bonne(s)."
                + (perime + enCours > 0 ? "\n\nPensez a retirer ou ecouler ces produits." : "");
        return sendWhatsApp(DailyFinancialSummaryWhatsAppTemplate.builder().summaryText(text).build().toRequest(to));
    }

    private String sendWhatsApp(WhatsAppTemplateRequest request) {
        MessagingResponse response = whatsAppService.sendTemplatedMessage(request);
        // A failed or missing response leaves the message PENDING, never ECHEC.
        return response != null && response.isSuccess() ? STATUS_SENT : STATUS_PENDING;
    }

    /** One summary and one alert per sale report: a report closed again sends nothing more. */
    private boolean alreadyQueued(String rapportVenteId, String messageType) {
        // A null or blank report id never counts as queued, so such messages are never skipped.
        return rapportVenteId != null && !rapportVenteId.isBlank()
                && outboxRepository.existsByRapportVenteIdAndMessageTypeAndStatusIn(
                        rapportVenteId, messageType, List.of(STATUS_PENDING, STATUS_PROCESSING, STATUS_SENT));
    }

    private void save(String structureId, String rapportVenteId, String messageType, Object payload) {
        SyncMessageOutbox message = new SyncMessageOutbox();
        message.setStructureId(structureId);
        message.setRapportVenteId(rapportVenteId);
        message.setMessageType(messageType);
        message.setStatus(STATUS_PENDING);
        try {
            // A payload that cannot be serialized aborts the enqueue with IllegalStateException,
            // and nothing is saved.
            message.setPayload(objectMapper.writeValueAsString(payload));
        } catch (Exception e) {
            throw new IllegalStateException("Message " + messageType + " illisible: " + e.getMessage(), e);
        }
        outboxRepository.save(message);
    }

    /**
     * Treats a missing statistic as 0.
     */
    private double value(Double d) {
        return d == null ? 0.0 : d;
    }
}
