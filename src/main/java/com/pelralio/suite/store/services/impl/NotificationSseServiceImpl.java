/*
 * Keeps open server-sent-event connections and pushes the latest notification-count list to each
 * one. subscribe registers removal callbacks for completion, timeout and error. It then replays
 * the last published payload, so a new client sees current counts at once.
 * publishNotificationCounts stores the payload before broadcasting it, and send is the single
 * write path for both.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.services.NotificationSseService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Clients SSE en mémoire; un client dont l'envoi échoue est retiré. Événement "notification-count".
 */
@Slf4j
@Service
public class NotificationSseServiceImpl implements NotificationSseService {

    static final String EVENT_NAME = "notification-count";

    /** 0 : pas d'expiration côté serveur, le client ferme la connexion. */
    private static final long TIMEOUT_MS = 0L;

    /**
     * CopyOnWriteArrayList lets the broadcast loop iterate while callbacks or failed sends remove
     * entries. The loop sees a snapshot and never throws ConcurrentModificationException.
     */
    private final List<SseEmitter> emitters = new CopyOnWriteArrayList<>();
    /**
     * Declared volatile so subscribers on other threads read the newest payload. It stays null
     * until the first publish, and then no replay happens.
     */
    private volatile List<Map<String, Object>> lastPayload;

    @Override
    public SseEmitter subscribe() {
        SseEmitter emitter = new SseEmitter(TIMEOUT_MS);
        emitter.onCompletion(() -> emitters.remove(emitter));
        emitter.onTimeout(() -> emitters.remove(emitter));
        emitter.onError(e -> emitters.remove(emitter));
        emitters.add(emitter);
        // The field is read once, so the null check and the send use the same list even if a
        // publish runs concurrently.
        List<Map<String, Object>> last = lastPayload;
        if (last != null) {
            send(emitter, last);
        }
        return emitter;
    }

    @Override
    public void publishNotificationCounts(List<Map<String, Object>> payload) {
        // A null payload is published as an empty list. Copying shields the stored payload from
        // later changes to the caller's list, but not to the maps inside it.
        List<Map<String, Object>> data = payload == null ? List.of() : new ArrayList<>(payload);
        lastPayload = data;
        for (SseEmitter emitter : emitters) {
            send(emitter, data);
        }
    }

    private void send(SseEmitter emitter, List<Map<String, Object>> data) {
        try {
            emitter.send(SseEmitter.event().name(EVENT_NAME).data(data));
        } catch (IOException | IllegalStateException e) {
            log.debug("Client SSE retiré: {}", e.getMessage());
            emitters.remove(emitter);
            emitter.completeWithError(e);
        }
    }
}
