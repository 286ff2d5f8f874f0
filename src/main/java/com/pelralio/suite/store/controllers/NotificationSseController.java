/*
 * Opens a server-sent events stream at /api/notification/sse by returning the emitter that
 * NotificationSseService creates; the response stays open for events sent through that emitter
 * until it completes or times out.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.services.NotificationSseService;

import lombok.RequiredArgsConstructor;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/** Where the desktop's clients listen for the unread notification counts that NotificationCountSseScheduler publishes. */
@RestController
@RequiredArgsConstructor
public class NotificationSseController {

    private final NotificationSseService notificationSseService;

    @GetMapping(value = "/api/notification/sse", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter subscribe() {
        return notificationSseService.subscribe();
    }
}
