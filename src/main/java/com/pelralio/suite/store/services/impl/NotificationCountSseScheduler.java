/*
 * Every two minutes, starting 15 seconds after startup, it reads the local sync context stored
 * under the id CURRENT, counts the available notifications for its structure id and publishes the
 * counts over server-sent events. A run is skipped when no structure id is known, and errors from
 * counting or publishing are logged rather than thrown.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.repositories.SyncLocalContextRepository;
import com.pelralio.suite.store.services.NotificationMessageService;
import com.pelralio.suite.store.services.NotificationSseService;
import com.pelralio.suite.store.sync.local.SyncLocalContext;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@Profile("local")
public class NotificationCountSseScheduler {

    /**
     * 2 × 60 × 1000 = 120000 milliseconds, which is two minutes.
     */
    private static final long DELAY_MS = 2 * 60 * 1000L;

    private final SyncLocalContextRepository syncLocalContextRepository;
    private final NotificationMessageService notificationMessageService;
    private final NotificationSseService notificationSseService;

    public NotificationCountSseScheduler(SyncLocalContextRepository syncLocalContextRepository,
                                         NotificationMessageService notificationMessageService,
                                         NotificationSseService notificationSseService) {
        this.syncLocalContextRepository = syncLocalContextRepository;
        this.notificationMessageService = notificationMessageService;
        this.notificationSseService = notificationSseService;
    }

    /**
     * fixedDelay is measured from the end of the previous run, so runs never overlap.
     */
    @Scheduled(fixedDelay = DELAY_MS, initialDelay = 15000L)
    public void publishNotificationCounts() {
        UUID structureId = resolveStructureId();
        if (structureId == null) {
            return;
        }

        try {
            List<Map<String, Object>> payload = notificationMessageService.countAvailableNotificationsByUserId(structureId.toString());
            if (notificationSseService != null) {
                notificationSseService.publishNotificationCounts(payload);
            }
        } catch (Exception e) {
            log.error("Erreur lors de la publication SSE des notifications", e);
        }
    }

    /**
     * Returns null when there is no CURRENT row or the row has no structure id, which makes
     * publishNotificationCounts skip the run.
     */
    private UUID resolveStructureId() {
        return Optional.ofNullable(syncLocalContextRepository.findById("CURRENT").orElse(null))
                .map(SyncLocalContext::getStructureId)
                .orElse(null);
    }
}
