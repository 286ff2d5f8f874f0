/*
 * Tests that unread notification counts are pushed over server-sent events. Notifications are
 * saved for two users, both read and unread, in one structure and in another. A client opens the
 * SSE stream. A scheduler built by hand publishes the counts; its context repository is a Mockito
 * mock that reports that structure as current. The last notification-count event in the response
 * body must carry each user's unread count for the current structure.
 */
package com.pelralio.suite.store.task;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;

import com.pelralio.suite.store.models.NotificationMessage;
import com.pelralio.suite.store.repositories.NotificationMessageRepository;
import com.pelralio.suite.store.repositories.SyncLocalContextRepository;
import com.pelralio.suite.store.services.NotificationMessageService;
import com.pelralio.suite.store.services.NotificationSseService;
import com.pelralio.suite.store.services.impl.NotificationCountSseScheduler;
import com.pelralio.suite.store.support.ApiTestSupport;
import com.pelralio.suite.store.sync.local.SyncLocalContext;

import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * NotificationCountSseScheduler (profile local) publishes each user's unread count of the current
 * structure to the clients listening at /api/notification/sse.
 */
class NotificationCountSseTest extends ApiTestSupport {

    @Autowired
    private NotificationMessageService notificationMessageService;

    @Autowired
    private NotificationSseService notificationSseService;

    @Autowired
    private NotificationMessageRepository notificationMessageRepository;

    /**
     * Saves one TASK_REMINDER notification; see=true marks it read, so it stays out of the unread
     * count.
     */
    private void notification(String structureId, String userId, boolean see) {
        NotificationMessage n = new NotificationMessage();
        n.setStructureId(structureId);
        n.setUserId(userId);
        n.setType("TASK_REMINDER");
        n.setSee(see);
        notificationMessageRepository.save(n);
    }

    @Test
    void listenerReceivesEachUsersUnreadCount() throws Exception {
        UUID structureId = UUID.randomUUID();
        String alice = UUID.randomUUID().toString();
        String bob = UUID.randomUUID().toString();
        // Expected counts: alice has two unread and one read here, which gives 2; bob has one here
        // and one in another structure, which gives 1, so only the current structure counts.
        notification(structureId.toString(), alice, false);
        notification(structureId.toString(), alice, false);
        notification(structureId.toString(), alice, true);
        notification(structureId.toString(), bob, false);
        notification(UUID.randomUUID().toString(), bob, false);

        SyncLocalContext current = new SyncLocalContext();
        current.setStructureId(structureId);
        // A mock instead of the repository bean, so the current structure is set without writing a
        // CURRENT row to the database.
        SyncLocalContextRepository contexts = mock(SyncLocalContextRepository.class);
        when(contexts.findById("CURRENT")).thenReturn(Optional.of(current));

        // asyncStarted means the stream stays open and its response gathers every event sent
        // later; it is opened before publishing so this listener is there to receive the counts.
        MockHttpServletResponse response = mvc.perform(get("/api/notification/sse"))
                .andExpect(request().asyncStarted()).andReturn().getResponse();

        new NotificationCountSseScheduler(contexts, notificationMessageService, notificationSseService).publishNotificationCounts();

        String events = response.getContentAsString();
        // Only the text from the last notification-count event onward is checked, so an earlier
        // event on the stream cannot satisfy the assertions.
        String last = events.substring(events.lastIndexOf("event:notification-count"));
        assertThat(last).contains("\"userId\":\"" + alice + "\",\"notificationCount\":2")
                .contains("\"userId\":\"" + bob + "\",\"notificationCount\":1");
    }
}
