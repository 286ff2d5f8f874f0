/*
 * Tests the outbox from queueing to sending. A structure with a report address and a manager
 * WhatsApp number is made through the API. A PDF upload queues an EMAIL_PDF row and a direct
 * enqueue queues a WHATSAPP_PEREMPTION row. The scheduler then runs first with a check address
 * that answers nothing, and then twice as the context bean. Rows must stay PENDING after the first
 * run and turn SENT after the others, with exactly one mail in GreenMail and one WhatsApp message.
 * statusByType and mailsTo read the results back.
 */
package com.pelralio.suite.store.task;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.pelralio.suite.store.repositories.SyncMessageOutboxRepository;
import com.pelralio.suite.store.services.SyncMessageOutboxService;
import com.pelralio.suite.store.services.impl.InternetConnectivityServiceImpl;
import com.pelralio.suite.store.services.impl.SyncMessageOutboxScheduler;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpMethod;
import org.springframework.mock.web.MockMultipartFile;

/**
 * The message outbox: rows queued by the statistics and report code, sent by SyncMessageOutboxScheduler
 * when the check address (app.outbox.connectivity-check-url) answers. Mail goes to GreenMail on 3025.
 */
class MessageOutboxTest extends TaskFixtures {

    /**
     * withPerMethodLifecycle(false) keeps one SMTP server and mailbox for the whole class, so
     * mailsTo filters by this test's own address instead of counting all mail.
     */
    @RegisterExtension
    static GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP).withPerMethodLifecycle(false);

    @Autowired
    private SyncMessageOutboxScheduler outboxScheduler;

    @Autowired
    private SyncMessageOutboxService outboxService;

    @Autowired
    private ApplicationContext context;

    /**
     * Maps message_type to status for one structure; if a type had several rows, the last one
     * returned would win, so the checks assume one row per type.
     */
    private Map<String, String> statusByType(String structureId) {
        Map<String, String> out = new java.util.HashMap<>();
        jdbc.query("SELECT message_type, status FROM sync_message_outbox WHERE structure_id = ?",
                rs -> { out.put(rs.getString(1), rs.getString(2)); }, structureId);
        return out;
    }

    /**
     * Keeps the received messages whose recipients match the address exactly by toString;
     * getAllRecipients throws a checked exception, which is rethrown unchecked because the lambda
     * cannot throw it.
     */
    private MimeMessage[] mailsTo(String address) {
        return Arrays.stream(smtp.getReceivedMessages()).filter(m -> {
            try {
                return Arrays.stream(m.getAllRecipients()).anyMatch(a -> a.toString().equals(address));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).toArray(MimeMessage[]::new);
    }

    @Test
    void queuedMessagesAreSentOnlyWhenOnlineAndMarkedSent() throws Exception {
        // The random address and phone keep this test's mail and WhatsApp messages apart from
        // those of other tests on the same servers.
        String email = "rapport-" + UUID.randomUUID() + "@t12.test";
        String phone = newPhone();
        String sid = ok(HttpMethod.POST, "/api/structure", Map.of("name", "Boutique " + UUID.randomUUID(),
                "apiObjetId", UUID.randomUUID().toString(), "emailsRapport", email, "numeroGerantWhatsapp", phone))
                .get("id").asText();
        // Not a real PDF; only the bytes and the file name matter, and the attachment's .pdf name
        // is checked below.
        byte[] pdf = "%PDF-1.4 rapport".getBytes();
        // queued by the statistics code (server and local mode) and by the report code (local mode)
        mvc.perform(multipart("/api/stats-datas/send-pdf-stats")
                        .file(new MockMultipartFile("file", "rapport.pdf", "application/pdf", pdf))
                        .param("structureId", sid))
                .andExpect(status().isOk());
        // The second argument is a random id; the test only needs a WHATSAPP_PEREMPTION row for
        // sid.
        outboxService.enqueueWhatsAppPeremption(sid, UUID.randomUUID().toString());
        assertThat(statusByType(sid)).containsEntry("EMAIL_PDF", "PENDING").containsEntry("WHATSAPP_PEREMPTION", "PENDING");

        // offline: the check address answers nothing, so nothing leaves
        new SyncMessageOutboxScheduler(new InternetConnectivityServiceImpl("http://127.0.0.1:9/generate_204", 1000),
                outboxService, context.getBean(SyncMessageOutboxRepository.class)).sendPendingMessages();
        assertThat(statusByType(sid)).containsEntry("EMAIL_PDF", "PENDING").containsEntry("WHATSAPP_PEREMPTION", "PENDING");
        assertThat(mailsTo(email)).isEmpty();

        // online (the program's own scheduler and check address), twice
        outboxScheduler.sendPendingMessages();
        // The second run must not resend: one mail and one WhatsApp message are asserted below, so
        // rows already SENT are skipped.
        outboxScheduler.sendPendingMessages();
        assertThat(statusByType(sid)).containsEntry("EMAIL_PDF", "SENT").containsEntry("WHATSAPP_PEREMPTION", "SENT");
        MimeMessage[] mails = mailsTo(email);
        assertThat(mails).hasSize(1);
        // The attachment is read at index 1, so the mail must first have more than one part.
        Multipart parts = (Multipart) mails[0].getContent();
        assertThat(parts.getCount()).isGreaterThan(1);
        assertThat(parts.getBodyPart(1).getFileName()).endsWith(".pdf");
        // Matches by the manager phone's digits and the template name; exactly one message shows
        // that the second run repeated nothing.
        assertThat(whatsAppReceived(phone, "synthese_financiere_quotidienne")).hasSize(1);
    }
}
