package com.pelralio.suite.store.services;

import java.util.List;
import java.util.Map;

import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Diffusion par server-sent events des compteurs de notifications aux clients à l'écoute.
 */
public interface NotificationSseService {

    /** Inscrit un client; il reçoit aussitôt les derniers compteurs publiés, s'il y en a. */
    SseEmitter subscribe();

    /** Envoie les compteurs ({userId, notificationCount} par utilisateur) à chaque client inscrit. */
    void publishNotificationCounts(List<Map<String, Object>> payload);
}
