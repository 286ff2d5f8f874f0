/*
 * Manages a structure's tasks: it creates them with a generated reference, applies partial
 * updates, soft-deletes them, looks them up and runs filtered, paged searches. It also sends
 * WhatsApp template messages to the task's customer. updateTache picks the customer message from
 * the new status. Each send helper builds a template, wraps it in a request and returns false
 * instead of throwing, and the caller sets a per-task sent flag and records a ReminderNotification
 * only when the send succeeded. Two scheduled jobs share these task flags: one stores an in-app
 * reminder for the assigned employee of tasks starting tomorrow (UTC) and sets userReminderSend,
 * and the other sends the customer a reminder the day before the start. The confirm, desert, thank
 * and daily reminder messages all wait for userReminderSend, so they depend on the employee
 * reminder job having marked the task first.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.messaging.core.WhatsAppService;
import com.pelralio.suite.store.messaging.dto.MessagingResponse;
import com.pelralio.suite.store.messaging.templates.whatsapp.WhatsAppConfirmMessageTemplate;
import com.pelralio.suite.store.messaging.templates.whatsapp.WhatsAppRemindMessageTemplate;
import com.pelralio.suite.store.messaging.templates.whatsapp.WhatsAppReportMessageTemplate;
import com.pelralio.suite.store.messaging.templates.whatsapp.WhatsAppTemplateRequest;
import com.pelralio.suite.store.messaging.templates.whatsapp.WhatsappDesertMessageTemplate;
import com.pelralio.suite.store.messaging.templates.whatsapp.WhatsappThankMessageTemplate;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.NotificationMessage;
import com.pelralio.suite.store.models.ReminderNotification;
import com.pelralio.suite.store.models.Tache;
import com.pelralio.suite.store.repositories.NotificationMessageRepository;
import com.pelralio.suite.store.repositories.ReminderNotificationRepository;
import com.pelralio.suite.store.repositories.TacheRepository;
import com.pelralio.suite.store.services.NotificationService;
import com.pelralio.suite.store.services.TacheEquipementService;
import com.pelralio.suite.store.services.TacheService;

import jakarta.persistence.EntityNotFoundException;
import jakarta.persistence.criteria.Predicate;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Every send helper catches every exception, so a failed WhatsApp call never reaches the caller's
 * transaction, and the task changes made around it still commit.
 */
@Service
@Slf4j
public class TacheServiceImpl implements TacheService {

    /**
     * Holds the tasks; the notification methods also write to it to persist their sent flags.
     */
    @Autowired
    private TacheRepository tacheRepository;

    /**
     * Creates and updates the equipment links of a task; it is called only after the task row has
     * an id.
     */
    @Autowired
    private TacheEquipementService tacheEquipementService;

    @Autowired
    private NotificationService notificationService;

    /**
     * Delivers the templated requests; the send helpers below catch any exception it throws.
     */
    @Autowired
    private WhatsAppService whatsAppService;

    /**
     * Receives one log record for each customer message that was sent successfully.
     */
    @Autowired
    private ReminderNotificationRepository reminderNotificationRepository;

    /**
     * Stores in-app employee reminders and answers whether one already exists for a task.
     */
    @Autowired
    private NotificationMessageRepository notificationMessageRepository;

    /**
     * Validates, stamps and saves a new task, then links the given equipment to it. The method
     * rolls back on any exception, so a failure while creating the equipment links also undoes the
     * task insert. A null or empty equipment list creates the task alone.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Tache createTache(Tache tache, List<Equipement> equipements) {
        if (tache == null) {
            throw new IllegalArgumentException("Les informations de la tâche sont requises");
        }

        // The id is trimmed before the emptiness test, so a structure id made only of spaces is
        // rejected just as null is.
        if (tache.getStructureId() == null || tache.getStructureId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        // Générer la référence formatée
        tache.setReference(generateReference());

        // Initialiser les dates
        tache.setCreateAt(OffsetDateTime.now());
        tache.setUpdateAt(OffsetDateTime.now());

        // The task is saved before the equipment links because the links need the id that the save
        // assigns; they use the id of the returned entity.
        Tache savedTache = tacheRepository.save(tache);

        if (equipements != null && !equipements.isEmpty()) {
            tacheEquipementService.createTacheEquipementsFromEquipements(
                    equipements,
                    savedTache.getId(),
                    tache.getStructureId()
            );
        }

        return savedTache;
    }


    /**
     * Applies a partial update to a live task, sends the customer message that matches the new
     * status, saves, then refreshes the equipment links. Only a status carried by the request
     * triggers a message; a request without a status goes to the default branch and only logs.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Tache updateTache(Tache tache, List<Equipement> equipements) {
        if (tache == null || tache.getId() == null || tache.getId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la tâche est requis pour la mise à jour");
        }

        // Soft-deleted tasks count as missing here, so they cannot be updated.
        Optional<Tache> existingOpt = tacheRepository.findByIdAndDeleteAtIsNull(tache.getId());
        if (existingOpt.isEmpty()) {
            throw new EntityNotFoundException("Tâche introuvable avec l'identifiant: " + tache.getId());
        }

        Tache existing = existingOpt.get();

        // Mettre à jour uniquement les champs fournis
        if (tache.getLabel() != null) existing.setLabel(tache.getLabel());
        if (tache.getDescription() != null) existing.setDescription(tache.getDescription());
        if (tache.getTacheStatus() != null) existing.setTacheStatus(tache.getTacheStatus());
        if (tache.getClientId() != null) existing.setClientId(tache.getClientId());
        if (tache.getEmployeAccountId() != null) existing.setEmployeAccountId(tache.getEmployeAccountId());
        // Unlike the other fields, the desert reason is always written: a request without one
        // stores the fixed default text, so the desert message always has a reason to show.
        if (tache.getDesertReason() != null) {
            existing.setDesertReason(tache.getDesertReason());
        } else {
            existing.setDesertReason("violation de notre politique commerciale");
        }
        // The message is sent before the final save. The send methods save the same entity
        // themselves when they set their sent flag, and the save below persists the remaining
        // field changes. Example: status "TERMINE" calls the thank method, which returns early
        // unless userReminderSend is set and finishedNotificationSend is not.
        switch (tache.getTacheStatus() != null ? tache.getTacheStatus() : "") {
            case "EN_COURS" -> sendConfirmNotificationToCostumerWithWathsapp(existing);
            case "ABANDONNE" -> sendDesertNotificationToCostumerWithWathsapp(existing);
            case "TERMINE" -> sendThankNotificationToCostumerWithWathsapp(existing);
            // For a rescheduled task, the new start and end are copied exactly as the request
            // carries them, and only in this branch. This happens before the report message reads
            // the start from the existing entity to format its date and hour.
            case "A_VENIR" -> {
                existing.setStartAt(tache.getStartAt());
                existing.setEndAt(tache.getEndAt());
                sendReportNotificationToCostumersWithWhatsApp(tache, existing);
            }
            default -> {
                log.info("mise a jour sans envoie d'un message");
                // Ne rien envoyer si le statut ne correspond à aucun des cas précédents
            }
        }


        // Sauvegarder la tâche mise à jour
        Tache updatedTache = tacheRepository.save(existing);

        // Equipment links are refreshed only when a non-empty list is given. The structure id
        // comes from the request, not from the stored task, so it is null when the request leaves
        // it out.
        if (equipements != null && !equipements.isEmpty()) {
            tacheEquipementService.updateTacheEquipementsFromEquipements(
                    equipements,
                    updatedTache.getId(),
                    tache.getStructureId() // utilisation de tache.getStructureId() si toujours présent dans objet initial
            );
        }

        return updatedTache;
    }

    /**
     * Soft delete: the row stays and deleteAt is set. The lookup does not exclude deleted tasks,
     * so deleting an already deleted task succeeds and moves its deleteAt to the current time.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteTache(String id) {
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la tâche est requis pour la suppression");
        }

        Optional<Tache> existingOpt = tacheRepository.findById(id);
        if (existingOpt.isEmpty()) {
            throw new EntityNotFoundException("Tâche introuvable avec l'identifiant: " + id);
        }

        Tache existing = existingOpt.get();
        existing.setDeleteAt(OffsetDateTime.now());

        tacheRepository.save(existing);
    }

    /**
     * A blank id throws instead of returning an empty Optional; a soft-deleted task yields an
     * empty result.
     */
    @Override
    public Optional<Tache> findTacheById(String id) {
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la tâche est requis");
        }

        return tacheRepository.findByIdAndDeleteAtIsNull(id);
    }

    /**
     * Pages through a structure's live tasks with optional filters. The page and size go to
     * PageRequest.of, which rejects a negative page or a size below one.
     */
    @Override
    public Page<Tache> findAllTachesAdvanced(
            String structureId,
            int page,
            int size,
            String sortBy,
            Boolean isAscending,
            String filter,
            String clientId,
            String employeAccountId,
            String tacheStatus,
            OffsetDateTime startDate,
            OffsetDateTime endDate,
            Pageable pageable) {

        if (structureId == null || structureId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        // Construction des critères de recherche
        Specification<Tache> spec = buildSpecification(structureId, filter, clientId,
                employeAccountId, tacheStatus, startDate, endDate);

        // Configuration du tri
        Sort sort = Sort.by(Sort.Direction.DESC, "createAt"); // Tri par défaut
        // Without sortBy, the newest tasks by createAt come first. With sortBy, the direction is
        // ascending only when isAscending is true, so null means descending. sortBy is used as a
        // property name, so it must name a Tache attribute or the query fails.
        if (sortBy != null && !sortBy.trim().isEmpty()) {
            sort = Sort.by(isAscending != null && isAscending ? Sort.Direction.ASC : Sort.Direction.DESC, sortBy);
        }

        // Création de la pagination
        Pageable pageRequest = PageRequest.of(page, size, sort);

        // Exécution de la requête
        return tacheRepository.findAll(spec, pageRequest);
    }

    /**
     * Builds a criteria predicate that ANDs the structure match and the not-deleted check with
     * each optional filter that is present. Blank strings count as absent through
     * StringUtils.hasText.
     */
    private Specification<Tache> buildSpecification(
            String structureId,
            String filter,
            String clientId,
            String employeAccountId,
            String tacheStatus,
            OffsetDateTime startDate,
            OffsetDateTime endDate) {

        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();

            predicates.add(cb.equal(root.get("structureId"), structureId));
            predicates.add(cb.isNull(root.get("deleteAt")));

            // The text filter matches case-insensitively as a substring of the label, description
            // or reference, and any one of them is enough. Example: filter "Vid" becomes the
            // pattern "%vid%", compared against each lowered column. Characters such as % or _
            // inside the filter keep their LIKE meaning.
            if (StringUtils.hasText(filter)) {
                Predicate labelPredicate =
                        cb.like(cb.lower(root.get("label")), "%" + filter.toLowerCase() + "%");
                Predicate descriptionPredicate =
                        cb.like(cb.lower(root.get("description")), "%" + filter.toLowerCase() + "%");
                Predicate referencePredicate =
                        cb.like(cb.lower(root.get("reference")), "%" + filter.toLowerCase() + "%");

                predicates.add(cb.or(labelPredicate, descriptionPredicate, referencePredicate));
            }

            if (StringUtils.hasText(clientId)) {
                predicates.add(cb.equal(root.get("clientId"), clientId));
            }

            if (StringUtils.hasText(employeAccountId)) {
                predicates.add(cb.equal(root.get("employeAccountId"), employeAccountId));
            }

            if (StringUtils.hasText(tacheStatus)) {
                predicates.add(cb.equal(root.get("tacheStatus"), tacheStatus));
            }

            // The two dates bound different columns: startAt must be on or after startDate, and
            // endAt on or before endDate. A task is therefore kept only when it lies inside the
            // window, and a task with a null endAt fails the end test whenever endDate is given.
            if (startDate != null) {
                predicates.add(cb.greaterThanOrEqualTo(root.get("startAt"), startDate));
            }

            if (endDate != null) {
                predicates.add(cb.lessThanOrEqualTo(root.get("endAt"), endDate));
            }

            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }

    /**
     * Sends the rescheduling message using the existing task's client, structure and new start,
     * but the label from the request. The deleted check reads the request object, not the stored
     * task. confirmNotificationSend is set and saved whether or not sending worked, so a later
     * EN_COURS update skips its confirmation; the ReminderNotification is stored only on success.
     */
    public void sendReportNotificationToCostumersWithWhatsApp(Tache tache, Tache existingTache) {
        if (tache.getDeleteAt() != null) return;

        Boolean confirm = sendReportNotificationOnWathsapp(
                existingTache.getClient().getNomComplet(),
                existingTache.getStructure().getName(),
                formateDate(existingTache.getStartAt()),
                formatTime(existingTache.getStartAt()),
                tache.getLabel(),
                existingTache.getStructure().getAdresse(),
                existingTache.getClient().getTelephone()
        );
        existingTache.setConfirmNotificationSend(true);
        tacheRepository.save(existingTache);
        if (confirm) {
            ReminderNotification reminderNotification = new ReminderNotification();
            reminderNotification.setApiObjetId(UUID.randomUUID().toString());
            reminderNotification.setLabel(tache.getLabel());
            reminderNotification.setStructureId(tache.getStructureId());
            reminderNotification.setType("REPORT NOTIFICATION");
            reminderNotification.setClientId(tache.getClientId());
            reminderNotificationRepository.save(reminderNotification);
            log.info("Report Notification send to client ");
        }
    }

    /**
     * Sends the abandonment message at most once per task. It returns early for a deleted task,
     * for a task whose employee reminder has not been marked, or once desertNotificationSend is
     * set. The date shown is the task's creation date, while the hour comes from its start. The
     * flag and log record are written only after a successful send, so a failed send is tried
     * again on the next ABANDONNE update.
     */
    @Override
    public void sendDesertNotificationToCostumerWithWathsapp(Tache tache) {
        if (tache.getDeleteAt() != null) return;
        if (tache.getUserReminderSend() == null) return;
        if (tache.getDesertNotificationSend()) return;
        Boolean confirm = sendDesertNotificationOnWhatsApp(
                tache.getClient().getNomComplet(),
                formateDate(tache.getCreateAt()),
                tache.getDesertReason(),
                formatTime(tache.getStartAt()),
                tache.getStructure().getName(),
                tache.getStructure().getAdresse(),
                tache.getLabel(),
                tache.getClient().getTelephone()
        );
        if (confirm) {
            tache.setDesertNotificationSend(true);
            tacheRepository.save(tache);
            ReminderNotification reminderNotification = new ReminderNotification();
            reminderNotification.setApiObjetId(UUID.randomUUID().toString());
            reminderNotification.setLabel(tache.getLabel());
            reminderNotification.setStructureId(tache.getStructureId());
            reminderNotification.setType("DESERT NOTIFICATION");
            reminderNotification.setClientId(tache.getClientId());
            reminderNotificationRepository.save(reminderNotification);
            log.info("  Desert Notification sent to client: {} ", tache.getClient().getNomComplet());
        }
    }

    /**
     * Uses the same guards and once-only pattern as the desert message, with
     * finishedNotificationSend as the flag. Only the client's name and phone and the structure's
     * name and address go into the template.
     */
    @Override
    public void sendThankNotificationToCostumerWithWathsapp(Tache tache) {
        if (tache.getDeleteAt() != null) return;
        if (tache.getUserReminderSend() == null) return;
        if (tache.getFinishedNotificationSend()) return;
        Boolean confirm = sendThankNotificationOnWhatsApp(
                tache.getClient().getNomComplet(),
                tache.getStructure().getName(),
                tache.getStructure().getAdresse(),
                tache.getClient().getTelephone()
        );
        if (confirm) {
            tache.setFinishedNotificationSend(true);
            tacheRepository.save(tache);
            ReminderNotification reminderNotification = new ReminderNotification();
            reminderNotification.setApiObjetId(UUID.randomUUID().toString());
            reminderNotification.setLabel(tache.getLabel());
            reminderNotification.setStructureId(tache.getStructureId());
            reminderNotification.setType("THANK NOTIFICATION");
            reminderNotification.setClientId(tache.getClientId());
            reminderNotificationRepository.save(reminderNotification);
            log.info("  Thank Notification sent to client: {} ", tache.getClient().getNomComplet());
        }

    }

    /**
     * Uses the same pattern, with confirmNotificationSend as the once-only flag. The report method
     * also sets this flag, so a task that already got a report message receives no confirmation.
     */
    @Override
    public void sendConfirmNotificationToCostumerWithWathsapp(Tache tache) {
        if (tache.getDeleteAt() != null) return;
        if (tache.getUserReminderSend() == null) return;
        if (tache.getConfirmNotificationSend()) return;
        Boolean confirm = sendConfirmNotificationOnWhatsApp(
                tache.getClient().getNomComplet(),
                formatTime(tache.getStartAt()),
                tache.getStructure().getName(),
                formateDate(tache.getStartAt()),
                tache.getStructure().getAdresse(),
                tache.getLabel(),
                tache.getClient().getTelephone()
        );
        if (confirm) {
            tache.setConfirmNotificationSend(true);
            tacheRepository.save(tache);
            ReminderNotification reminderNotification = new ReminderNotification();
            reminderNotification.setApiObjetId(UUID.randomUUID().toString());
            reminderNotification.setLabel(tache.getLabel());
            reminderNotification.setStructureId(tache.getStructureId());
            reminderNotification.setType("CONFIRM NOTIFICATION");
            reminderNotification.setClientId(tache.getClientId());
            reminderNotificationRepository.save(reminderNotification);
            log.info("  Confirm Notification sent to client: {} ", tache.getClient().getNomComplet());
        }

    }

    /**
     * Runs daily at 09:00 UTC and sends the customer reminder for every task starting on the next
     * calendar day. The whole loop runs in one transaction. A failed send returns false rather
     * than throwing, so one failure neither stops the loop nor rolls back flags already set for
     * other tasks.
     */
    @Scheduled(cron = "0 0 9 * * ?", zone = "UTC")
    @Transactional(rollbackFor = Exception.class)
    public void sendRemindNotificationToCostumerWithWathsapp() {
        // All tasks are loaded, deleted ones included; the filtering happens in the loop.
        List<Tache> taches = tacheRepository.findAll();
        if (taches.isEmpty()) return;
        for (Tache tache : taches) {
            OffsetDateTime now = OffsetDateTime.now();
            // Counts calendar days between today's date in the server's default offset and the
            // start's local date in its stored offset. Example: a start on the next day at any
            // hour gives 1 and is reminded. A start later the same day gives 0, and a null start
            // is treated as today, so both are skipped.
            long daysUntil = ChronoUnit.DAYS.between(
                    now.toLocalDate(),
                    tache.getStartAt() == null ? now.toLocalDate():tache.getStartAt().toLocalDate()
            );
            if (tache.getDeleteAt() != null) continue;
            // A task is reminded only after the employee reminder job has marked it, and only
            // once, through costumerReminderSend.
            if (tache.getUserReminderSend() == null) continue;
            if (tache.getCostumerReminderSend()) continue;
            if (daysUntil != 1)
                continue;

            Boolean confirm = sendReminderNotificationOnWhatsApp(
                    tache.getClient().getNomComplet(),
                    formatTime(tache.getStartAt()),
                    tache.getStructure().getName(),
                    tache.getStructure().getAdresse(),
                    tache.getLabel(),
                    tache.getClient().getTelephone()
            );


            if (confirm) {
                tache.setCostumerReminderSend(true);
                tacheRepository.save(tache);
                ReminderNotification reminderNotification = new ReminderNotification();
                reminderNotification.setApiObjetId(UUID.randomUUID().toString());
                reminderNotification.setLabel(tache.getLabel());
                reminderNotification.setStructureId(tache.getStructureId());
                reminderNotification.setType("REMINDER NOTIFICATION");
                reminderNotification.setClientId(tache.getClientId());
                reminderNotificationRepository.save(reminderNotification);
                log.info("Reminder sent to client: {} ", tache.getClient().getNomComplet());
            }
        }
    }

    /**
     * Every 30 seconds, starting one second after startup, stores an in-app reminder for the
     * employee of each task the repository returns for tomorrow's UTC day. It then marks the task
     * through userReminderSend, which the customer messages above wait for.
     */
    @Scheduled(fixedDelay = 30_000, initialDelay = 1_000)
    public void collectAndSaveNotificationsForTask() {
        // Recherche par plage de temps en UTC :
        // - JOUR cible = demain (UTC) à minuit
        // - fenêtre = [demain 00:00Z, après-demain 00:00Z)
        OffsetDateTime tomorrowStart = OffsetDateTime
                .now(ZoneOffset.UTC)
                .plusDays(1)
                .truncatedTo(ChronoUnit.DAYS);
        // Example: a run at 15:42Z gives a window from the next midnight UTC up to, but not
        // including, the midnight after it.
        OffsetDateTime dayAfterTomorrowStart = tomorrowStart.plusDays(1);

        List<Tache> taches = tacheRepository.findTasksToNotifyForUserReminder(tomorrowStart, dayAfterTomorrowStart);
        if (taches.isEmpty()) return;
        for (Tache tache : taches) {
            // Tasks without an assigned employee have no recipient and are skipped without being
            // marked, so they come back on every run.
            if (!StringUtils.hasText(tache.getEmployeAccountId())) {
                log.warn("Notification ignorée pour la tâche {}: employeAccountId absent", tache.getId());
                continue;
            }
            boolean alreadyNotified = notificationMessageRepository.existsActiveReminderForTask(
                    tache.getId(),
                    tache.getEmployeAccountId(),
                    "TASK_REMINDER"
            );
            // When the repository reports that a matching reminder already exists, no second
            // message is stored and only the task's flag is set.
            if (alreadyNotified) {
                tache.setUserReminderSend(true);
                tacheRepository.save(tache);
                continue;
            }

            NotificationMessage notificationMessage = new NotificationMessage();
            notificationMessage.setSection_id(tache.getId());
            notificationMessage.setApiObjetId(UUID.randomUUID().toString());
            notificationMessage.setLabel(tache.getLabel());
            notificationMessage.setStructureId(tache.getStructureId());
            notificationMessage.setType("TASK_REMINDER");
            notificationMessage.setUserId(tache.getEmployeAccountId());
            // The sender is the account that created the task, or the employee themselves when no
            // creator is recorded.
            notificationMessage.setSenderId(StringUtils.hasText(tache.getCreateAccountId())
                    ? tache.getCreateAccountId()
                    : tache.getEmployeAccountId());
            notificationMessage.setSubtitle(tache.getLabel());
            notificationMessage.setTitle("Rappel de tâche");
            notificationMessage.setContent(buildReminderMessage(tache));

            // The message is saved before the task's flag. This method declares no transaction, so
            // each save commits on its own.
            notificationMessageRepository.save(notificationMessage);
            tache.setUserReminderSend(true);
            tacheRepository.save(tache);
            log.info("Notification J-1 enregistrée pour la tâche {}", tache.getId());
        }
    }

    /**
     * Builds "T-", today's date as yyyyMMdd in the server's default zone, "-", and a random number
     * from 10000 to 99999, which always has five digits; for example, a draw of 48213 ends the
     * reference with -48213. The method does not compare the result with existing references.
     */
    private String generateReference() {
        String prefix = "T";
        String date = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        int randomNumber = ThreadLocalRandom.current().nextInt(10000, 100000); // 5 chiffres
        return prefix + "-" + date + "-" + randomNumber;
    }

    /**
     * Each WhatsApp helper follows the same three steps. It fills the template builder, copies the
     * template's language code, name and built content into a request addressed to the phone
     * number, then sends. Any exception, including one from building the template, is logged with
     * the phone number and turned into false. Callers decide from the return value alone whether
     * to set their flag.
     */
    private Boolean sendReminderNotificationOnWhatsApp(String costumerName, String hour,
                                                       String structureName, String structureAdresse,
                                                       String tacheLabel, String phoneNumber) {
        try {
            // 1. Créer le template avec les données dynamiques
            WhatsAppRemindMessageTemplate template = WhatsAppRemindMessageTemplate.builder()
                    .costumerName(costumerName)
                    .hour(hour)
                    .structureName(structureName)
                    .structureAdresse(structureAdresse)
                    .tacheLabel(tacheLabel)
                    .build();

            // 2. Convertir le template en requête WhatsApp
            WhatsAppTemplateRequest request = WhatsAppTemplateRequest.builder()
                    .to(phoneNumber)
                    .languageCode(template.getTemplateLanguageCode())
                    .templateName(template.getTemplateName())
                    .whatsAppTemplate(template.getTemplate())
                    .build();

            // 3. Envoyer le message
            whatsAppService.sendTemplatedMessage(request);

            return true;

        } catch (Exception e) {
            log.error("Erreur lors de l'envoi du message de rappel WhatsApp à: {}", phoneNumber, e);
            MessagingResponse.error("", "", "");
            return false;
        }
    }

    /**
     * The confirmation carries both the hour and the date of the start, passed in that order
     * around the structure name.
     */
    private Boolean sendConfirmNotificationOnWhatsApp(String costumerName, String hour,
                                                      String structureName, String date,
                                                      String structureAdresse,
                                                      String tacheLabel, String phoneNumber) {
        try {
            // 1. Créer le template avec les données dynamiques
            WhatsAppConfirmMessageTemplate template = WhatsAppConfirmMessageTemplate.builder()
                    .costumerName(costumerName)
                    .hour(hour)
                    .date(date)
                    .structureName(structureName)
                    .structureAdresse(structureAdresse)
                    .tacheLabel(tacheLabel)
                    .build();

            // 2. Convertir le template en requête WhatsApp
            WhatsAppTemplateRequest request = WhatsAppTemplateRequest.builder()
                    .to(phoneNumber)
                    .languageCode(template.getTemplateLanguageCode())
                    .templateName(template.getTemplateName())
                    .whatsAppTemplate(template.getTemplate())
                    .build();

            // 3. Envoyer le message
            whatsAppService.sendTemplatedMessage(request);

            return true;

        } catch (Exception e) {
            log.error("Erreur lors de l'envoi de la confirmation WhatsApp à: {}", phoneNumber, e);
            MessagingResponse.error("", "", "");
            return false;
        }
    }

    /**
     * The thank-you template builder spells its fields customerName and structureAddress, unlike
     * the other templates; only the name, structure name, address and phone are used.
     */
    private Boolean sendThankNotificationOnWhatsApp(String costumerName, String structureName,
                                                    String structureAdresse,
                                                    String phoneNumber) {
        try {
            // 1. Créer le template avec les données dynamiques
            WhatsappThankMessageTemplate template = WhatsappThankMessageTemplate.builder()
                    .customerName(costumerName)
                    .structureName(structureName)
                    .structureAddress(structureAdresse)
                    .build();

            // 2. Convertir le template en requête WhatsApp
            WhatsAppTemplateRequest request = WhatsAppTemplateRequest.builder()
                    .to(phoneNumber)
                    .languageCode(template.getTemplateLanguageCode())
                    .templateName(template.getTemplateName())
                    .whatsAppTemplate(template.getTemplate())
                    .build();

            // 3. Envoyer le message
            whatsAppService.sendTemplatedMessage(request);

            return true;

        } catch (Exception e) {
            log.error("Erreur lors de l'envoi de l'envoie du message de remerciement par WhatsApp à: {}", phoneNumber, e);
            MessagingResponse.error("", "", "");
            return false;
        }
    }

    /**
     * The new date and hour arrive already formatted by formateDate and formatTime from the
     * rescheduled start.
     */
    private Boolean sendReportNotificationOnWathsapp(
            String costumerName,
            String structureName,
            String newDate,
            String newHour,
            String tacheLabel,
            String structureAdresse,
            String phoneNumber
    ) {
        try {
            // 1. Créer le template avec les données dynamiques
            WhatsAppReportMessageTemplate template = WhatsAppReportMessageTemplate.builder()
                    .costumerName(costumerName)
                    .structureName(structureName)
                    .newDate(newDate)
                    .newHour(newHour)
                    .tacheLabel(tacheLabel)
                    .structureAdresse(structureAdresse)
                    .build();

            // 2. Convertir le template en requête WhatsApp
            WhatsAppTemplateRequest request = WhatsAppTemplateRequest.builder()
                    .to(phoneNumber)
                    .languageCode(template.getTemplateLanguageCode())
                    .templateName(template.getTemplateName())
                    .whatsAppTemplate(template.getTemplate())
                    .build();

            // 3. Envoyer le message
            whatsAppService.sendTemplatedMessage(request);

            return true;

        } catch (Exception e) {
            log.error("Erreur lors de l'envoi de l'envoie du message de report par WhatsApp à: {}", phoneNumber, e);
            MessagingResponse.error("", "", "");
            return false;
        }
    }

    /**
     * Parameters are positional strings. The desert caller passes the creation date as date and
     * the start's time as hour, so the argument order must match this signature.
     */
    private Boolean sendDesertNotificationOnWhatsApp(
            String customerName,
            String date,
            String desertReason,
            String hour,
            String structureName,
            String structureAddress,
            String tacheLabel,
            String phoneNumber
    ) {
        try {
            WhatsappDesertMessageTemplate template = WhatsappDesertMessageTemplate.builder()
                    .customerName(customerName)
                    .hour(hour)
                    .structureName(structureName)
                    .tacheLabel(tacheLabel)
                    .date(date)
                    .desertReason(desertReason)
                    .structureAddress(structureAddress)
                    .build();

            // 2. Convertir le template en requête WhatsApp
            WhatsAppTemplateRequest request = WhatsAppTemplateRequest.builder()
                    .to(phoneNumber)
                    .languageCode(template.getTemplateLanguageCode())
                    .templateName(template.getTemplateName())
                    .whatsAppTemplate(template.getTemplate())
                    .build();

            // 3. Envoyer le message
            whatsAppService.sendTemplatedMessage(request);

            return true;

        } catch (Exception e) {
            log.error("Erreur lors de l'envoi de la confirmation WhatsApp à: {}", phoneNumber, e);
            MessagingResponse.error("", "", "");
            return false;
        }
    }

    /**
     * Builds the plain-text body of the employee reminder. The employee account and the client are
     * dereferenced without a null check, so both must be present on the task. Example: first name
     * F and last name L give "Mme/Mr F L," followed by a blank line and the line naming the
     * client. With only a first name, the text reads "Mme/Mr F ,". The label and time lines are
     * added only when present.
     */
    private String buildReminderMessage(Tache tache) {
        StringBuilder message = new StringBuilder();

        message.append("Mme/Mr ");

        if (tache.getEmployeAccount().getFirstName() != null && !tache.getEmployeAccount().getFirstName().isEmpty()) {
            message.append(tache.getEmployeAccount().getFirstName()).append(" ");
        }

        if (tache.getEmployeAccount().getLastName() != null && !tache.getEmployeAccount().getLastName().isEmpty()) {
            message.append(tache.getEmployeAccount().getLastName());
        }
        message.append(",\n\n");

        // Message de rappel avec le nom du client et l'objet du RDV
        message.append("vous avez un rendez-vous demain avec Mme/Mr ")
                .append(tache.getClient().getNomComplet()).append("\n");

        if (tache.getLabel() != null && !tache.getLabel().isEmpty()) {
            message.append("Objet : ").append(tache.getLabel()).append("\n");
        }

        if (tache.getStartAt() != null) {
            // The time goes through formatTime, so it shows the start's hour in the start's own
            // stored offset.
            message.append("a  ").append(formatTime(tache.getStartAt())).append("\n");
        }

        return message.toString();
    }


    /**
     * Renders the hour and minute zero-padded in the value's own offset; for example, 9 h 5 min
     * gives "09:05". Null gives an empty string, so templates receive a blank rather than an
     * exception.
     */
    private String formatTime(OffsetDateTime dateTime) {
        if (dateTime == null) return "";
        return String.format("%02d:%02d", dateTime.getHour(), dateTime.getMinute());
    }

    /**
     * Formats as two-digit day, two-digit month and four-digit year in the value's own offset; for
     * example, day 7 of month 3 gives "07/03/" followed by the year. Null gives an empty string.
     */
    private String formateDate(OffsetDateTime dateTime) {
        if (dateTime == null) return "";
        // Définir le format de date attendu dans le template
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy");
        return dateTime.format(formatter);
    }
}
